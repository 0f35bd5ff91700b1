package com.norrerel.jamaica;

/**
 * A simple interface that abstracts away from the problem of how to get the
 * value of an option. The only thing an object of this kind does is that it
 * can be asked for the value of an option.
 */
public interface ValueFetcher {
    /**
     * This method allows to ask for the value of an option.
     * 
     * @param optionName the name of the option (i.e. its identifier, not the
     * label!), for which the current value is expected.
     * @return the current value of the option
     **/
    public String fetchValue(String optionName);
}
