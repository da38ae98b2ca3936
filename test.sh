#!/usr/bin/env bash
# Builds and tests the app from a clean checkout, in one command:
#  1. prepare.sh installs what a new machine lacks, fetches every Maven dependency and compiles
#     while the network is there;
#  2. the tests run offline inside a loopback-only network namespace: LAN discovery broadcasts to
#     255.255.255.255 and every interface's broadcast address as soon as the app starts, and no such
#     packet may leave this machine.
# Extra arguments go to the offline Maven run, e.g. ./test.sh -Dtest=ChatTest
set -euo pipefail
cd "$(dirname "$0")"
./prepare.sh
exec unshare -n bash -c 'ip link set lo up && exec mvn -o -B test "$@"' bash "$@"
