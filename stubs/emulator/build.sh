#!/bin/bash
# Builds the stand-in Xlet emulator distribution into target/emulator (git-ignored); see README.md.
#   target/linux-x86_64/bin/emulator_bin, emulator_debug_bin, emulator_debug_profiled_bin: the emulator script
#   target/linux-x86_64/bin/xletrunner.jar: its Xlet application manager and the Xlet API
#   target/linux-x86_64/lib/rt.jar: the class library to compile against (this JDK's java.base and the Xlet API)
#   target/linux-x86_64/lib/codename1.jar: Codename One (com.codenameone:codenameone-core from Maven Central)
#   target/linux-x86_64/lib/theme.jar: a blank theme
#   tools/designer.jar: the stand-in designer
set -e
cd "$(dirname "$0")"
OUT=target/emulator
T=$OUT/target/linux-x86_64
[ -f "$OUT/.built" ] && [ -z "$(find build.sh emulator_bin src -newer "$OUT/.built")" ] && exit 0
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
rm -rf target && mkdir -p "$T/bin" "$T/lib" "$OUT/tools" target/classes target/base target/theme
"$JAVA_HOME/bin/javac" -d target/classes $(find src -name '*.java')
"$JAVA_HOME/bin/jar" cf "$T/bin/xletrunner.jar" -C target/classes javax -C target/classes stub/emulator
"$JAVA_HOME/bin/jar" cfe "$OUT/tools/designer.jar" stub.designer.Designer -C target/classes stub/designer
"$JAVA_HOME/bin/jimage" extract --dir target/base --include 'regex:/java.base/(java|javax)/.*' "$JAVA_HOME/lib/modules"
cp -r target/classes/javax target/base/java.base/
"$JAVA_HOME/bin/jar" cf "$T/lib/rt.jar" -C target/base/java.base .
echo "theme=blank" > target/theme/theme.properties
"$JAVA_HOME/bin/jar" cf "$T/lib/theme.jar" -C target/theme .
mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy \
    -Dartifact=com.codenameone:codenameone-core:7.0.233 -DoutputDirectory="$T/lib" -Dmdep.stripVersion=true
mv "$T/lib/codenameone-core.jar" "$T/lib/codename1.jar"
for b in emulator_bin emulator_debug_bin emulator_debug_profiled_bin; do
    sed "s|@JAVA@|$JAVA_HOME/bin/java|" emulator_bin > "$T/bin/$b" && chmod +x "$T/bin/$b"
done
touch "$OUT/.built"
