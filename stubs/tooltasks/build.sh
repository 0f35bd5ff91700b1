#!/bin/bash
# Stand-in build: compiles the tools jar's Ant tasks (src/) against the Ant jar of the assembled
# platform and adds them to every stand-in distribution's lib/JamaicaTools.jar (made by stubs/tools,
# which runs before this) and to the classes directory of a developer build.
set -e
cd "$(dirname "$0")"
rm -rf classes && mkdir classes
javac --release 21 -nowarn -d classes -cp "$(ls ../../platform/target/plugins/ant-1.*.jar | head -1)" $(find src -name '*.java')
for jar in $(find .. -name JamaicaTools.jar); do
    jar uf "$jar" -C classes .
done
for status in $(find .. -name jconfigure.status); do
    for classes in "$(dirname "$status")"/target/*/classes; do
        [ -d "$classes" ] && cp -r classes/. "$classes/"
    done
done
exit 0
