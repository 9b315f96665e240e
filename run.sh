#!/bin/sh
# Builds the game and starts it in MicroEmulator's window, on a 240x320 device.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt > /dev/null
# The game opens its resources through String's class: on Java 9 and later only module java.base
# is searched there, so the packed data is patched into it.
exec java --patch-module java.base=target/data -cp "target/classes:$(cat target/classpath.txt)" \
    org.microemu.app.Main --device device/device.xml --appclassloader system Gamelet
