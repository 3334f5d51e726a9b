package com.ixnotix.topbrewer.entities;

/**
 * How a user has to pay for an order. This value is related to what payment interface has been sent
 * from the server when the vending machine connects. But it can be changed internally for instance
 * to show free menu items on payment machines.
 */
public enum  OrderPaymentType {
    /**
     * Default state, also used for any item priced at zero or below, whatever the machine
     * requires.
     */
    FREE_VENDING,
    PURCHASE;
}
