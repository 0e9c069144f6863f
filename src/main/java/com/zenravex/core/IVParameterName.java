package com.zenravex.core;

/**
 * The enum type for any analytics event parameter
 */
public enum IVParameterName {
    // Main parameter for any event.
    Value,

    /**
     * Further parameter names an event may carry besides Value.
     */
    Action, Text, Index, Currency, Item, Level, Price, Amount, ScreenName,

    VirtualCurrencyName

}
