/*
 * An empty type; VpnStatus passes null wherever its listeners take one.
 */
package com.zalvedor.core;

public class ConnectionInfo {
}
