/*
 * Builds fixed XML reply strings, choosing the reply by the runtime type of an IDeviceRequest.
 * getResponse tests the request against each request class in turn. Most branches return constant
 * text, the order branch embeds a fixed order id, and the menu-details branch picks one menu item
 * by its id. The brew-status branch steps through brewing stages by the wall-clock time since its
 * first poll. That timing lives in instance fields, so successive polls must reach the same
 * instance for the stages to advance.
 */
package com.ixnotix.topbrewer.bluetooth;

import com.ixnotix.topbrewer.constants.BrewingStatus;
import com.ixnotix.topbrewer.constants.SystemStates;
import com.ixnotix.topbrewer.requests.BrewStatusDeviceRequest;
import com.ixnotix.topbrewer.requests.CleanDeviceRequest;
import com.ixnotix.topbrewer.requests.IDeviceRequest;
import com.ixnotix.topbrewer.requests.MenuDetailsDeviceRequest;
import com.ixnotix.topbrewer.requests.MenuDeviceRequest;
import com.ixnotix.topbrewer.requests.OrderDeviceRequest;
import com.ixnotix.topbrewer.requests.ResetDeviceRequest;
import com.ixnotix.topbrewer.requests.TemperaturesDeviceRequest;

import java.util.Date;

public class HardcodedResponses {

    /**
     * Order id returned in the order reply and repeated in the oid field of every brew-status
     * reply, which ties status polls to that single order.
     */
    private final int _orderNumber = 100;
    private boolean _haveOrdered = false;
    /**
     * Milliseconds since the first status poll of the current brew cycle. It is refreshed only on
     * polls after the first and is zeroed when the cycle completes.
     */
    private long _timer = 0;
    /**
     * Time in epoch milliseconds of the first status poll in the cycle. Zero means no cycle is
     * running, so the next poll starts one.
     */
    private long _startTime = 0;
    /**
     * Length of one brewing stage in milliseconds. A full cycle spans six stages, which is 6000 ms
     * with this value.
     */
    private long _timeBetweenStatesWhenBrewing = 1 * 1000;

    public HardcodedResponses() {
    }

    /**
     * Each branch is an instanceof check, so a subclass of a request type gets that type's reply.
     * A null or unmatched request falls through to the plain-text string at the end, which is not
     * XML.
     */
    public String getResponse(IDeviceRequest request) {

        // Reset and clean share a 202 reply that has headers and no body.
        if (request instanceof ResetDeviceRequest || request instanceof CleanDeviceRequest) {
            return "<response><headers><host_ver>1</host_ver><status>202</status></headers></response>";
        } else if (request instanceof TemperaturesDeviceRequest) {
            return "<response><headers><host_ver>2</host_ver><status>200</status></headers><body><temperatures><t><n>Boiler</n><v>96</v><s>1</s></t><t><n>Steam</n><v>48</v><s>0</s></t><t><n>Brewer</n><v>87.2</v></t></temperatures></body></response>";
        } else if (request instanceof MenuDeviceRequest) {
            return "<response><headers><host_ver>2</host_ver><status>200</status></headers><body><menu><uid></uid><menu_items><i><id>0</id><n>ESPRESSO</n><gid>4</gid></i><i><id>1</id><n>CAPPUCCINO</n><gid>2</gid></i><i><id>2</id><n>COFFEE</n><gid>3</gid></i><i><id>3</id><n>LATTE</n><gid>8</gid></i><i><id>6</id><n>MACCHIATO</n><gid>9</gid></i><i><id>8</id><n>WARM MILK</n><gid>13</gid></i><i><id>9</id><n>COLD MILK</n><gid>12</gid></i><i><id>10</id><n>HOT WATER</n><gid>10</gid></i></menu_items></menu><menu_status><sys_status>1</sys_status><uid></uid><a>1</a><drink_avail>0_0_0_0_0_0_0_0</drink_avail></menu_status></body></response>";
        } else if (request instanceof OrderDeviceRequest) {
            _haveOrdered = true;
            return "<response><headers><host_ver>2</host_ver><status>202</status></headers><body><order><id>" + _orderNumber + "</id></order></body></response>";
        } else if (request instanceof BrewStatusDeviceRequest) {

            String connectedStatus = String.valueOf(SystemStates.STATE_SYSTEM_BREWING);
            String orderStatus = String.valueOf(BrewingStatus.BREW_STATUS_GRINDING);

            // The first poll only records the start time and leaves _timer at its previous value.
            // That value is zero at first and after each completed cycle, so the first poll
            // reports grinding.
            if (_startTime == 0)
                _startTime = new Date().getTime();
            else
                _timer = new Date().getTime() - _startTime;

            // Thresholds are tested from highest to lowest, so the latest stage reached wins.
            // Example: a poll 3500 ms after the first fails the 6000, 5000 and 4000 tests and
            // passes 3000, giving pre-infusing.
            if(_timer >= (_timeBetweenStatesWhenBrewing * 6))//jobs done, reset values
            {
                connectedStatus = String.valueOf(SystemStates.STATE_SYSTEM_POSTBREW);
                // Once the cycle reaches 6000 ms, the reply reports post-brew with brew status 0.
                // Both timing fields are then cleared, so the following poll starts a new cycle.
                orderStatus = "0";
                _timer=0;
                _startTime=0;
            }
            else if(_timer >= (_timeBetweenStatesWhenBrewing * 5))
                orderStatus = String.valueOf(BrewingStatus.BREW_STATUS_EJECTING);
            else if(_timer >= (_timeBetweenStatesWhenBrewing * 4))
                orderStatus = String.valueOf(BrewingStatus.BREW_STATUS_INFUSING);
            else if(_timer >= (_timeBetweenStatesWhenBrewing * 3))
                orderStatus = String.valueOf(BrewingStatus.BREW_STATUS_PRE_INFUSING);
            else if(_timer >= (_timeBetweenStatesWhenBrewing * 2))
                orderStatus = String.valueOf(BrewingStatus.BREW_STATUS_TAMPERING);
            else if(_timer >= (_timeBetweenStatesWhenBrewing * 1))
                orderStatus = String.valueOf(BrewingStatus.BREW_STATUS_GRINDING);

            // sys_status stays the brewing state for every poll before the cycle ends. Only bs
            // changes from stage to stage, while eta and the other fields stay constant.
            return "<response><headers><host_ver>2</host_ver><status>200</status></headers><body><menu_status><sys_status>" + connectedStatus + "</sys_status><error>0</error><oid>" + _orderNumber + "</oid><uid>TCjnbYRy8W</uid><a>1</a><drink_avail>0_0_0_0_0_0_0_0</drink_avail></menu_status><brew_status><bs>" + orderStatus + "</bs><eta>23.0</eta></brew_status></body></response>";
        } else if (request instanceof MenuDetailsDeviceRequest) {
            MenuDetailsDeviceRequest req = (MenuDetailsDeviceRequest) request;

            String toReturn = "<response><headers><host_ver>2</host_ver><status>200</status></headers><body>";

            // The ids match those in the menu reply: 0, 1, 2, 3, 6, 8, 9 and 10. Any other id,
            // including -1, adds nothing and yields a 200 reply with an empty body.
            switch (req.getMenuId())
            {
                case 0: toReturn += "<menu_item><id>0</id><n>ESPRESSO</n><gid>4</gid><carafe>1</carafe><min>32</min><nom>40</nom><max>48</max><ingredients><i><id>0</id><v><va>0</va><n>COFFEE</n><gid>1</gid><min>8.50</min><nom>9.00</nom><max>9.40</max><u>g</u></v></i></ingredients></menu_item>";
                    break;
                case 1: toReturn += "<menu_item><id>1</id><n>CAPPUCCINO</n><gid>2</gid><carafe>1</carafe><min>108</min><nom>136</nom><max>163</max><ingredients><i><id>0</id><v><va>0</va><n>MILK FOAM</n><gid>2</gid><min>91.20</min><nom>96.00</nom><max>100.80</max><u>ml</u></v><v><va>1</va><n>Lower fat</n><gid>2</gid><min>96.90</min><nom>102.00</nom><max>107.10</max><u>ml</u></v><v><va>2</va><n>Low fat</n><gid>2</gid><min>45.60</min><nom>48.00</nom><max>50.40</max><u>ml</u></v></i><i><id>1</id><v><va>0</va><n>COFFEE</n><gid>1</gid><min>9.70</min><nom>10.20</nom><max>10.70</max><u>g</u></v></i></ingredients></menu_item>";
                    break;
                case 2: toReturn += "<menu_item><id>2</id><n>COFFEE</n><gid>3</gid><carafe>1</carafe><min>112</min><nom>140</nom><max>168</max><ingredients><i><id>0</id><v><va>0</va><n>COFFEE</n><gid>1</gid><min>8.50</min><nom>9.00</nom><max>9.40</max><u>g</u></v></i></ingredients></menu_item>";
                    break;
                case 3: toReturn += "<menu_item><id>3</id><n>LATTE</n><gid>8</gid><carafe>1</carafe><min>81</min><nom>136</nom><max>272</max><ingredients><i><id>0</id><v><va>0</va><n>COFFEE</n><gid>1</gid><min>9.70</min><nom>10.20</nom><max>10.70</max><u>g</u></v></i><i><id>1</id><v><va>0</va><n>MILK FOAM</n><gid>2</gid><min>91.20</min><nom>96.00</nom><max>100.80</max><u>ml</u></v><v><va>1</va><n>Lower fat</n><gid>2</gid><min>96.90</min><nom>102.00</nom><max>107.10</max><u>ml</u></v><v><va>2</va><n>Low fat</n><gid>2</gid><min>45.60</min><nom>48.00</nom><max>50.40</max><u>ml</u></v></i></ingredients></menu_item>";
                    break;
                case 6: toReturn += "<menu_item><id>6</id><n>MACCHIATO</n><gid>9</gid><carafe>1</carafe><min>72</min><nom>76</nom><max>91</max><ingredients><i><id>0</id><v><va>0</va><n>COFFEE</n><gid>1</gid><min>9.70</min><nom>10.20</nom><max>10.70</max><u>g</u></v></i><i><id>1</id><v><va>0</va><n>MILK FOAM</n><gid>2</gid><min>35.20</min><nom>36.00</nom><max>36.64</max><u>ml</u></v><v><va>1</va><n>Lower fat</n><gid>2</gid><min>37.40</min><nom>38.25</nom><max>38.93</max><u>ml</u></v><v><va>2</va><n>Low fat</n><gid>2</gid><min>17.60</min><nom>18.00</nom><max>18.32</max><u>ml</u></v></i></ingredients></menu_item>";
                    break;
                case 8: toReturn += "<menu_item><id>8</id><n>WARM MILK</n><gid>13</gid><carafe>1</carafe><min>38</min><nom>64</nom><max>128</max><ingredients><i><id>0</id><v><va>0</va><n>MILK FOAM</n><gid>2</gid><min>60.80</min><nom>64.00</nom><max>67.20</max><u>ml</u></v><v><va>1</va><n>Lower fat</n><gid>2</gid><min>64.60</min><nom>68.00</nom><max>71.40</max><u>ml</u></v><v><va>2</va><n>Low fat</n><gid>2</gid><min>30.40</min><nom>32.00</nom><max>33.60</max><u>ml</u></v></i></ingredients></menu_item>";
                    break;
                // Cold milk and hot water carry no ingredients element, unlike the other items.
                case 9: toReturn += "<menu_item><id>9</id><n>COLD MILK</n><gid>12</gid><carafe>1</carafe><min>24</min><nom>40</nom><max>80</max></menu_item>";
                    break;
                case 10: toReturn += "<menu_item><id>10</id><n>HOT WATER</n><gid>10</gid><carafe>1</carafe><min>84</min><nom>140</nom><max>168</max></menu_item>";
                    break;
            }

            return toReturn + "</body></response>";

        }

        return "NO RESPONSE - Dit you forget to add a response to this type?";
    }

}
