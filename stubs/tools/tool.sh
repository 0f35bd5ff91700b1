#!/bin/sh
# Stand-in for the distribution's tool executables: build.sh copies this script into the
# distribution's bin/ under each tool's name; it runs that tool's class from lib/JamaicaTools.jar
# on this machine's Java.
home=$(cd "$(dirname "$0")/.." && pwd)
case $(basename "$0") in
    jamaicabuilder_*|jamaica_bin) tool=Builder ;;
    jamaicah_*) tool=Jamaicah ;;
    jamaicajaraccelerator_*) tool=JarAccelerator ;;
    profileanalyzer_*) tool=ProfileAnalyzer ;;
esac
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -Djamaica.home="$home" -cp "$home/lib/JamaicaTools.jar" com.norrerel.jamaica.tools.$tool "$@"
