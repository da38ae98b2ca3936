#!/usr/bin/env bash
# Starts the app as this machine can host it. Inside a loopback-only network namespace (LAN
# discovery broadcasts as soon as the app starts), it runs the stand-ins of stubs/ — the Ollama
# stand-in on 127.0.0.1:11434 holding dolphin3:8b, and the release folder on 127.0.0.1:8765 — and
# then Robolectric launches MainActivity (class AppStart), sets it up against the Ollama stand-in
# and saves what the screen shows to target/start-setup.png and target/start-home.png.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile
exec unshare -n bash -c '
  ip link set lo up
  java stubs/OllamaStub.java 11434 dolphin3:8b &
  python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/release >/dev/null 2>&1 &
  trap "kill \$(jobs -p) 2>/dev/null" EXIT
  sleep 2
  mvn -o -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false'
