#!/usr/bin/env bash
# Starts the NearBest server stand-in on 127.0.0.1:8443 (the port the POM gives the app's JVM),
# runs the given command, then stops the stand-in and exits with the command's status.
set -u
ici=$(cd "$(dirname "$0")" && pwd)
java "$ici/ServeurNearBest.java" 8443 "$ici/nearbest.p12" &
serveur=$!
trap 'kill $serveur 2>/dev/null' EXIT
for _ in $(seq 1 150); do
    (exec 3<>/dev/tcp/127.0.0.1/8443) 2>/dev/null && break
    sleep 0.2
done
"$@"
