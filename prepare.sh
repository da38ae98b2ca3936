#!/usr/bin/env bash
# What test.sh and start.sh do first, while the network is there:
#  1. installs what a new machine lacks (Debian's aapt, android-framework-res, unzip, util-linux's
#     unshare, iproute2's ip, python3 for the release folder's server);
#  2. fetches every Maven dependency and plugin, Surefire's JUnit 4 provider included (pom.xml
#     names it), and compiles the app and its tests, so that Maven can then run offline.
set -euo pipefail
cd "$(dirname "$0")"
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
command -v unzip >/dev/null || need+=(unzip)
command -v unshare >/dev/null || need+=(util-linux)
command -v ip >/dev/null || need+=(iproute2)
command -v python3 >/dev/null || need+=(python3)
if [ ${#need[@]} -gt 0 ]; then
  sudo=""; [ "$(id -u)" -eq 0 ] || sudo=sudo
  $sudo apt-get update -qq
  DEBIAN_FRONTEND=noninteractive $sudo apt-get install -y -qq "${need[@]}"
fi
mvn -B -q test -Dtest=NoTestSelected -Dsurefire.failIfNoSpecifiedTests=false
