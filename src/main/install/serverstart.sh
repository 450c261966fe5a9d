#!/bin/sh
# Starts the server from its install folder as the README does; the server's restart (ProxyServerUpgrader) runs
# it. The classes are those of CLASSPATH, set when the server was first started.
cd "$(dirname "$0")" && exec java com.syrorio.shelp.proxy.ProxyServerStartup
