#!/bin/sh
# Builds the stand-in native library liboffpsd-lib.so (for System.loadLibrary("offpsd-lib")).
# usage: stubs/native/build.sh OUTPUT_DIR
set -e
out="${1:?usage: $0 OUTPUT_DIR}"
here="$(cd "$(dirname "$0")" && pwd)"
jdk="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p "$out"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" "$here/offpsd.c" -o "$out/liboffpsd-lib.so"
