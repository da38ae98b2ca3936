#!/usr/bin/env bash
# Builds and tests the app from a clean checkout, in one command:
#  1. installs what a new machine lacks (Debian's aapt, android-framework-res, unzip);
#  2. while the network is there, fetches every Maven dependency and compiles (a run that selects
#     no test also fetches Surefire's JUnit provider);
#  3. runs the tests offline inside a loopback-only network namespace: LAN discovery broadcasts to
#     255.255.255.255 and every interface's broadcast address as soon as the app starts, and no such
#     packet may leave this machine.
# Extra arguments go to the offline Maven run, e.g. ./test.sh -Dtest=ChatTest
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
command -v unshare >/dev/null || need+=(util-linux)
command -v ip >/dev/null || need+=(iproute2)
if [ ${#need[@]} -gt 0 ]; then
  sudo=""; [ "$(id -u)" -eq 0 ] || sudo=sudo
  $sudo apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq "${need[@]}"
fi
mvn -B -q test -Dtest=NoTestSelected -Dsurefire.failIfNoSpecifiedTests=false
exec unshare -n bash -c 'ip link set lo up && exec mvn -o -B test "$@"' bash "$@"
