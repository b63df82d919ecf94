#!/usr/bin/env bash
# Starts the program the way its host does: the stand-ins it needs up (mosquitto for MQTT, the
# cloud stand-in in stubs/cloud, the weather stand-in in stubs/weather), then Robolectric
# launching the manifest's launcher activity (SplashActivity) past the splash delay; it prints
# which screen shows and its visible texts.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
    mosquitto -d -c stubs/mosquitto.conf
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/9101) 2>/dev/null; then
    python3 stubs/cloud/server.py --port 9101 --log target/cloud.log &
    cloud=$!
    trap 'kill $cloud 2>/dev/null' EXIT
fi
bash stubs/weather/cert.sh
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    python3 stubs/weather/server.py --port 443 --log target/weather.log &
    weather=$!
    trap 'kill ${cloud:-} $weather 2>/dev/null' EXIT
fi
mvn -B test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false 2>&1 \
    | sed -n '/^screen: /,/^\[INFO\] Tests run/p' | grep -v '^\[INFO\]'
