#!/usr/bin/env bash
# Builds the MIDlet and starts it in MicroEmulator on a 240x320 screen.
set -e
cd "$(dirname "$0")"
# no sound card: ALSA's default device becomes the null stand-in in stubs/
if ! grep -qs '^ *[0-9]' /proc/asound/cards && [ ! -e ~/.asoundrc ]; then cp stubs/asound.conf ~/.asoundrc; fi
mvn -q package -DskipTests
run=(java -jar target/microemulator-2.0.4.jar --resizableDevice 240 320 --quit
    --appclasspath target/classes SorrowMIDlet --propertiesjad SorrowMIDlet.jad)
if [ -n "${DISPLAY:-}" ]; then
    "${run[@]}"
else
    command -v xvfb-run > /dev/null || { apt-get update -qq && apt-get install -y -qq xvfb xauth; }
    xvfb-run -a "${run[@]}"
fi
