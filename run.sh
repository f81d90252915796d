#!/usr/bin/env bash
# Builds the game and starts it in the MicroEmulator window (240x320). Record stores are kept on
# disk between runs (~/.microemulator).
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main --appclassloader system --resizableDevice 240 320 Main
