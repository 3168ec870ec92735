#!/bin/sh
# Builds the stand-in native libraries of the data engine into the given folder (default
# target/native): libcnkjava.so from cnkshim.c (JNI shim forwarding to the Java engine
# com.dorvilix.cnkengine.Engine) and empty libcnkbase.so, libcnkio.so, libcnkmisc.so, libcnksp.so.
# Usage: build.sh [outdir]; needs gcc and JAVA_HOME (derived from javac when unset).
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-$here/../../target/native}
if [ -z "$JAVA_HOME" ] || [ ! -f "$JAVA_HOME/include/jni.h" ]; then
  JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
fi
case "$(uname -s)" in
  Darwin) os=darwin; ext=dylib ;;
  *) os=linux; ext=so ;;
esac
mkdir -p "$out"
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/$os" \
    -o "$out/libcnkjava.$ext" "$here/cnkshim.c"
for n in cnkbase cnkio cnkmisc cnksp; do
  gcc -shared -fPIC -o "$out/lib$n.$ext" "$here/empty.c"
done
echo "cnk stand-in libraries built in $out"
