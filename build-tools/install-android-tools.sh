#!/usr/bin/env bash
# Installs the system tools the Android build needs, from Debian's packages:
#   aapt                  - compiles resources, writes R.java and the resource apk
#   android-framework-res - framework-res.apk, the android: resources aapt links against
#   unzip                 - unpacks AARs (the build falls back to the JDK's jar tool without it)
#   aidl                  - compiles the reader's Binder interfaces (.aidl)
#   gcc, libc6-dev        - build the VPN SDK's native core stand-in (stubs/native)
# Idempotent: does nothing when all are there. Needs root (or sudo) for apt-get.
set -euo pipefail

FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
missing=()
command -v aapt  >/dev/null 2>&1 || missing+=(aapt)
[ -f "$FRAMEWORK_RES" ]          || missing+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || missing+=(unzip)
command -v aidl  >/dev/null 2>&1 || missing+=(aidl)
command -v gcc   >/dev/null 2>&1 || missing+=(gcc)
[ -f /usr/include/stdio.h ]      || missing+=(libc6-dev)
[ ${#missing[@]} -eq 0 ] && exit 0

SUDO=
if [ "$(id -u)" -ne 0 ]; then
  if command -v sudo >/dev/null 2>&1; then SUDO=sudo; else
    echo "install-android-tools: need root to apt-get install ${missing[*]}" >&2; exit 1
  fi
fi
echo "install-android-tools: installing ${missing[*]}" >&2
export DEBIAN_FRONTEND=noninteractive
$SUDO apt-get update -qq
$SUDO apt-get install -y -qq --no-install-recommends "${missing[@]}" >/dev/null
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ]
