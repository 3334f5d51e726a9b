package com.ixnotix.topbrewer.constants;

/**
 * Interface that contains network configuration constants.
 * 
 */
public interface NetworkConstants {
    /**
     * The name/address of the host for communicating with SFWU on Topbrewer.
     */
    String SFWU_URL = "3.sfwu.vendor.example";
    
    /**
     * The port for communicating with SFWU on Topbrewer.
     */
    int SFWU_PORT = 80;
    
    /**
     * The base URL for communicating with CoffeeCloud.
     */
    String COFFEE_CLOUD_BASE_URL = "https://cloud.vendor.example/rest/events/";
    
    /**
     * Header key for CoffeeCloud requests.
     */
    String COFFEE_CLOUD_HEADER_KEY = "YOUR_COFFEE_CLOUD_HEADER_KEY";
}
