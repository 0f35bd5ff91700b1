#!/bin/bash
# Builds the stand-in of the older distribution layout (a plain stand-in, not the product; see README):
# compiles the stand-in builder and debug proxy into lib/stand-in.jar, makes classes/jamaica-classes.jar
# (the class library the JRE type hands to JDT) from this machine's java.base, and the target's lib folder.
set -e
cd "$(dirname "$0")"
J=${JAVA_HOME:+$JAVA_HOME/bin/}
rm -rf lib/classes && mkdir -p lib/classes classes target/host/lib
"${J}javac" -nowarn -d lib/classes src/*.java
"${J}jar" cf lib/stand-in.jar -C lib/classes . && rm -rf lib/classes
if [ ! -f classes/jamaica-classes.jar ]; then
    rm -rf classes/java.base && "${J}jimage" extract --dir classes --include regex:/java.base/.* "${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}/lib/modules"
    rm -f classes/java.base/module-info.class
    "${J}jar" cf classes/jamaica-classes.jar -C classes/java.base . && rm -rf classes/java.base
fi
