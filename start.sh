#!/usr/bin/env bash
# Starts the editor in MicroEmulator's window, with the translation stand-in (stubs/) beside it
# on 127.0.0.1 as the emulator's HTTP proxy. PORT chooses the stand-in's port.
set -eu
cd "$(dirname "$0")"
PORT=${PORT:-8089}
mvn -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
java stubs/TranslateServer.java "$PORT" &
trap 'kill $!' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
	-cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
	--appclassloader system --impl org.microemu.cldc.file.FileSystem Main
