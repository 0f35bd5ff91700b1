#!/bin/bash
# Stand-in for a JamaicaVM distribution (the VM and its tools are another program): builds the files
# of this directory that are generated, the host target's classes jar (from the running JDK's
# java.base) and its developer-build classes folder. The tracked files are the rest of the layout.
set -e
cd "$(dirname "$0")"
host=$(sed -n 's/^host=//p' etc/global.conf)
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
mkdir -p "target/$host/classes" "target/$host/modules"
if [ ! -f "target/$host/modules/java.base.jar" ]; then
    tmp=$(mktemp -d)
    "$JAVA_HOME/bin/jimage" extract --dir "$tmp" --include 'regex:/java.base/.*' "$JAVA_HOME/lib/modules"
    rm -f "$tmp/java.base/module-info.class"
    "$JAVA_HOME/bin/jar" --create --file "target/$host/modules/java.base.jar" -C "$tmp/java.base" .
    rm -rf "$tmp"
fi
