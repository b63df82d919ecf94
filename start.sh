#!/usr/bin/env bash
# Starts the program the way its host does: the stand-ins it needs up (mosquitto for MQTT, the
# cloud stand-in in stubs/cloud, the host box stand-in in stubs/host, the weather stand-in in
# stubs/weather), then Robolectric launching the manifest's launcher activity (SplashActivity)
# past the splash delay; it prints which screen shows and its visible texts.
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p target
if ! (exec 3<>/dev/tcp/127.0.0.1/1883) 2>/dev/null; then
    mosquitto -d -c stubs/mosquitto.conf
fi
bash stubs/weather/cert.sh
if ! (exec 3<>/dev/tcp/127.0.0.1/9101) 2>/dev/null; then
    python3 stubs/cloud/server.py --port 9101 --log target/cloud.log &
    cloud=$!
fi
# The host box stand-in on 127.0.0.2 (serial HOST_SN), unless one answers the discovery text there.
if ! python3 -c 'import socket as s; k = s.socket(2, 2); k.settimeout(0.3)
k.sendto(b"AMXBOX_IP_FOUND", ("127.0.0.2", 9999)); k.recv(99)' 2>/dev/null; then
    python3 stubs/host/host.py --sn "${HOST_SN:-HOST0007}" --ip 127.0.0.2 --log target/host.log &
    host=$!
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null; then
    python3 stubs/weather/server.py --port 443 --log target/weather.log &
    weather=$!
fi
trap 'kill ${cloud:-} ${host:-} ${weather:-} 2>/dev/null' EXIT
mvn -B test -Dtest=AppStartTest -Dsurefire.failIfNoSpecifiedTests=false 2>&1 \
    | sed -n '/^screen: /,/^\[INFO\] Tests run/p' | grep -v '^\[INFO\]'
