#!/bin/bash
# Builds the stand-in tools (each source says what it stands for): lib/JamaicaTools.jar (the tools,
# their option descriptions from options/, and the classes the plug-in reflects on), the thread
# monitor jar and the tools' executables (copies of tool.sh), into the stand-in distribution
# stubs/jamaicavm and into the small distributions dist-8 and dist-5 of the option tests.
set -e
cd "$(dirname "$0")"
bin=${JAVA_HOME:+$JAVA_HOME/bin/}
rm -rf build && mkdir -p build/tools build/trace
"${bin}javac" -nowarn --release 17 -d build/tools $(find src -name '*.java' -not -path '*/trace/*')
"${bin}javac" -nowarn --release 17 -d build/trace src/com/norrerel/jamaica/trace/*.java
cp options/*.xml build/tools/
"${bin}jar" cf build/JamaicaTools.jar -C build/tools .
"${bin}jar" cfe build/JamaicaTrace.jar com.norrerel.jamaica.trace.ThreadMonitor -C build/trace .
mkdir -p build/empty && "${bin}jar" cfM build/empty.jar -C build/empty .

# install DIST JAR-OF-THE-THREAD-MONITOR TOOL...
install() {
    local dist=$1 trace=$2 t
    shift 2
    mkdir -p "$dist/lib" "$dist/bin"
    cp build/JamaicaTools.jar "$dist/lib/"
    mkdir -p "$(dirname "$dist/$trace")" && cp build/JamaicaTrace.jar "$dist/$trace"
    for t in "$@"; do cp tool.sh "$dist/bin/$t"; done
}
if [ -d ../jamaicavm ]; then
    install ../jamaicavm lib/JamaicaTrace.jar jamaicabuilder_bin jamaicah_bin jamaicajaraccelerator_bin profileanalyzer_bin \
        jamaicabuilder_interpreted jamaicah_interpreted
    # a developer build: its internal tools read their options from the host target's classes
    for t in ../jamaicavm/target/*/classes; do [ ! -d "$t" ] || cp -r build/tools/. "$t/"; done
fi
install dist-8 lib/ThreadMonitor.jar jamaicabuilder_bin jamaicah_bin jamaicajaraccelerator_bin
for t in dist-8/target/*/; do mkdir -p "$t/lib" && cp build/empty.jar "$t/lib/rt.jar"; done
install dist-5 target/linux-x86_64/classes/ThreadMonitor.jar jamaica_bin jamaicah_bin
for t in dist-5/target/*/; do mkdir -p "$t/classes" && cp build/empty.jar "$t/classes/jamaica-classes.jar"; done
