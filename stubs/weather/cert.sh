#!/usr/bin/env bash
# Makes the self-signed certificate of the weather stand-in and the cloud stand-in, for tianqiapi.com
# and devices.example (DIR/cert.pem, DIR/key.pem), and a Java trust store holding it (DIR/trust.p12,
# password changeit) that runs and tests name in -Djavax.net.ssl.trustStore, so that the JVM trusts
# the stand-ins. Nothing is made if they exist.
# Usage: bash stubs/weather/cert.sh [DIR]   (DIR defaults to target/weather)
set -eu
d=${1:-target/weather}
[ -f "$d/trust.p12" ] && exit 0
mkdir -p "$d"
openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=tianqiapi.com \
    -addext subjectAltName=DNS:tianqiapi.com,DNS:devices.example -keyout "$d/key.pem" -out "$d/cert.pem" 2>/dev/null
keytool -importcert -noprompt -alias tianqiapi.com -file "$d/cert.pem" -keystore "$d/trust.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
