#!/usr/bin/env bash
# Starts EmailViewer in MicroEmulator's window, with its servers on this machine: GreenMail (users
# alice and bob, password secret) and the proxy stand-in from stubs/ on ports 80 and 8080.
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath dependency:copy -Dartifact=com.icegreen:greenmail-standalone:2.1.13 -DoutputDirectory=target
cp="target/test-classes:$(cat target/classpath)"
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -Dgreenmail.setup.test.all -Dgreenmail.api.port=8090 -Dgreenmail.users=alice:secret@example.com,bob:secret@example.com -jar target/greenmail-standalone-2.1.13.jar &
java -cp "$cp" -Dmail.smtp.host=127.0.0.1 -Dmail.smtp.port=3025 -Dhotmail.host=127.0.0.1:3143 Proxy &
java -cp "$cp" -Dev.proxy.host=127.0.0.1 org.microemu.app.Main "file:$PWD/target/EV.jad"
