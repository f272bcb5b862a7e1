#!/usr/bin/env bash
# The app's two commands (run as root on a Debian machine):
#   bash app.sh test                      installs what the build needs, starts the stand-ins, runs the tests
#   bash app.sh start [EMAIL PASSWORD]    starts the app (MainActivity under Robolectric, its host) with the
#                                         stand-ins running; saves the screen as target/screen.png and prints
#                                         its texts; with EMAIL and PASSWORD it starts signed in, as after a
#                                         previous sign-in
set -eu
cd "$(dirname "$0")"
pkgs=""
command -v aapt >/dev/null || pkgs="$pkgs aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || pkgs="$pkgs android-framework-res"
command -v ping >/dev/null || pkgs="$pkgs iputils-ping"
command -v openssl >/dev/null || pkgs="$pkgs openssl"
command -v unzip >/dev/null || pkgs="$pkgs unzip"
[ -x /usr/bin/python3 ] || pkgs="$pkgs python3"
if [ -n "$pkgs" ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq $pkgs
fi
bash stubs/start.sh
case ${1:-test} in
    test) mvn -B test ;;
    start) mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false ${2:+-Demail=$2 -Dpassword=${3:-}} ;;
    *) echo "usage: $0 test|start [EMAIL PASSWORD]" >&2; exit 2 ;;
esac
