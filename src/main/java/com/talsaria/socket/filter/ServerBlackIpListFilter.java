/*
 * Blocks connections from the addresses in the queue given at construction, using MINA's blacklist
 * filter.
 */
package com.talsaria.socket.filter;

import java.net.InetAddress;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.mina.filter.firewall.BlacklistFilter;

public class ServerBlackIpListFilter extends BlacklistFilter {

    public ServerBlackIpListFilter(ConcurrentLinkedQueue<InetAddress> blackIpList) {
        super.setBlacklist(blackIpList);
    }
}
