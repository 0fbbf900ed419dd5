#!/bin/sh
# Starts the PingFederate server: org.teltatec.RunPF reads bin/run.properties and hands its arguments
# to Jetty's start-up, which starts Jetty from the build's target/jetty-home with server/default as its base.
PF_HOME=$(cd "$(dirname "$0")/.." && pwd)
TARGET_DIR="$PF_HOME/../target"
exec java -Drun.properties="$PF_HOME/bin/run.properties" -Dpf.home="$PF_HOME" \
  -Dpf.server.default.dir="$PF_HOME/server/default" \
  -Djetty.home="$TARGET_DIR/jetty-home" -Djetty.base="$PF_HOME/server/default" \
  -cp "$TARGET_DIR/pf-startup.jar:$TARGET_DIR/dependency/*" org.teltatec.RunPF "$@"
