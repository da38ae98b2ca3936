#!/usr/bin/env bash
# Starts the app as this machine can host it. prepare.sh first installs, fetches and compiles what
# it needs while the network is there. Then, inside a loopback-only network namespace (LAN
# discovery broadcasts as soon as the app starts), it runs the stand-ins of stubs/ — the Ollama
# stand-in on 127.0.0.1:11434 holding dolphin3:8b, and the release folder on 127.0.0.1:8765 — waits
# until both answer, and then Robolectric launches MainActivity (class AppStart), sets it up against
# the Ollama stand-in and saves what the screen shows to target/start-setup.png and
# target/start-home.png.
set -euo pipefail
cd "$(dirname "$0")"
./prepare.sh
exec unshare -n bash -c '
  set -e
  ip link set lo up
  java stubs/OllamaStub.java 11434 dolphin3:8b &
  python3 -m http.server 8765 --bind 127.0.0.1 --directory stubs/release >/dev/null 2>&1 &
  trap "kill \$(jobs -p) 2>/dev/null" EXIT
  for port in 11434 8765; do
    for try in $(seq 300); do
      (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
      [ "$try" -lt 300 ] || { echo "no answer on 127.0.0.1:$port" >&2; exit 1; }
      sleep 0.2
    done
  done
  mvn -o -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false'
