#!/bin/sh
# Builds the game and starts it in its host, MicroEmulator 2.0.4, on a 240x320 screen.
#   sh run.sh            in a window (under Xvfb where there is no display: xvfb-run sh run.sh)
#   sh run.sh headless   without a window
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
if [ "$1" = headless ]; then
  exec java $GAME_OPTS -Djava.awt.headless=true -cp "$CP" org.microemu.app.Headless --rms file --appclassloader system game.Sango
fi
exec java $GAME_OPTS -cp "$CP" org.microemu.app.Main --device org/microemu/device/resizable/device.xml \
  --resizableDevice 240 320 --rms file --appclassloader system game.Sango
