/*
 * Orders providers alphabetically by name, ignoring case, so "abc" sorts before "ABD".
 */
package com.alsatro.simple;

import java.util.Comparator;

class ChannelProviderNameCompare implements Comparator<ChannelProvider>  {

    @Override
    public int compare(final ChannelProvider lhs, final ChannelProvider rhs) {
        return lhs.getName().compareToIgnoreCase(rhs.getName());
    }

}
