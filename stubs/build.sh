#!/bin/bash
# Builds the stand-ins: runs each stubs/*/build.sh (called by ide.sh after the Maven build).
set -e
cd "$(dirname "$0")"
for b in */build.sh; do
    [ -x "$b" ] && "./$b"
done
exit 0
