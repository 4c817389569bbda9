#!/bin/bash
# Builds target/native/libopus-jni.so from src/main/cpp against Debian's libopus-dev.
set -euo pipefail
cd "$(dirname "$0")/.."
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" src/main/cpp/*.c -lopus -lpthread -o target/native/libopus-jni.so
