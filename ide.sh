#!/bin/bash
# Builds the project's plug-ins and runs them in a real Eclipse workbench assembled from Maven Central.
#   ./ide.sh start   build, then start the workbench (on $DISPLAY, else under Xvfb)
#   ./ide.sh test    build, then run every test inside the started workbench
#   ./ide.sh test X  the same, only the test classes whose name contains X
# Workspace, configuration and assembled bundles go to run/ (git-ignored).
set -e
cd "$(dirname "$0")"
ROOT=$PWD
JAVA_HOME=${JAVA_HOME_25:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
export JAVA_HOME PATH=$JAVA_HOME/bin:$PATH
RUN=$ROOT/run
PLATFORM=$ROOT/platform/target

build() {
    mvn -B -q package "$@"
    if [ -x stubs/build.sh ]; then stubs/build.sh; fi
}

# wrap NAME VERSION JAR... : one bundle holding the plain jars on its Bundle-ClassPath, exporting their packages
wrap() {
    local name=$1 version=$2 dir=$RUN/wrap/$1
    shift 2
    rm -rf "$dir" && mkdir -p "$dir"
    local cp="" pkgs=""
    for j in "$@"; do
        cp "$PLATFORM/plugins/$j" "$dir/"
        cp="$cp${cp:+,}$j"
        for p in $(unzip -Z1 "$PLATFORM/plugins/$j" | grep '\.class$' | grep -v '^META-INF' | sed 's|/[^/]*$||' | sort -u | tr / .); do
            case $p in org.w3c.css.sac*) v=1.3.0 ;; *) v=$version ;; esac
            pkgs="$pkgs${pkgs:+,}$p;version=\"$v\""
        done
    done
    { echo "Manifest-Version: 1.0"; echo "Bundle-ManifestVersion: 2"
      echo "Bundle-SymbolicName: $name"; echo "Bundle-Version: $version"
      echo "Bundle-ClassPath: $cp"; echo "Export-Package: $pkgs"; } \
        | awk '{ l = substr($0, 1, 72); $0 = substr($0, 73); print l; while (length($0)) { print " " substr($0, 1, 71); $0 = substr($0, 72) } }' \
        > "$dir/MANIFEST.MF"
    (cd "$dir" && jar cfm "$RUN/plugins/$name.jar" MANIFEST.MF "$@")
}

assemble() {
    rm -rf "$RUN/plugins" "$RUN/configuration" && mkdir -p "$RUN/plugins" "$RUN/configuration"
    wrap org.apache.ant 1.10.15 ant-1.10.15.jar ant-launcher-1.10.15.jar
    wrap org.apache.batik.css 1.19.0 batik-css-1.19.jar batik-util-1.19.jar batik-constants-1.19.jar batik-i18n-1.19.jar \
        batik-shared-resources-1.19.jar xmlgraphics-commons-2.11.jar xml-apis-ext-1.3.04.jar
    wrap org.junit 4.13.2 junit-4.13.2.jar hamcrest-core-1.3.jar
    wrap org.apache.lucene 10.3.2 lucene-core-10.3.2.jar lucene-analysis-common-10.3.2.jar lucene-analysis-smartcn-10.3.2.jar
    local bundles="" j
    # the project's bundles are copied: the Jamaica configuration writes into its installed bundle
    cp "$ROOT"/0*/target/*.jar "$ROOT"/tests/target/*.jar "$RUN/plugins/"
    for j in "$PLATFORM"/plugins/*.jar "$RUN"/plugins/*.jar; do
        [ -f "$j" ] || continue
        unzip -p "$j" META-INF/MANIFEST.MF | grep -q Bundle-SymbolicName || continue
        case $(basename "$j") in
            org.eclipse.osgi-*) continue ;;
            org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) j="$j@2:start" ;;
            org.eclipse.core.runtime-*) j="$j@start" ;;
        esac
        bundles="$bundles${bundles:+,}reference:file:$j"
    done
    cat > "$RUN/configuration/config.ini" <<INI
osgi.framework=file:$(ls "$PLATFORM"/plugins/org.eclipse.osgi-*.jar)
osgi.bundles=$bundles
osgi.bundles.defaultStartLevel=4
eclipse.application=org.eclipse.ui.ide.workbench
osgi.instance.area=file:$RUN/workspace
INI
}

# eclipse [java options...]: starts the assembled workbench, under Xvfb when there is no display
eclipse() {
    local xvfb=()
    if [ -z "$DISPLAY" ]; then xvfb=(xvfb-run -a -s "-screen 0 1600x1000x24 -nolisten tcp"); fi
    if [ -n "$TIMEOUT" ]; then xvfb+=(timeout -k 10 "$TIMEOUT"); fi
    "${xvfb[@]}" java --enable-native-access=ALL-UNNAMED "$@" -jar "$PLATFORM"/launcher/org.eclipse.equinox.launcher-*.jar \
        -configuration "$RUN/configuration" -data "$RUN/workspace" -consoleLog -nosplash "${KEYRING[@]}"
}

case "$1" in
    start)
        build; assemble
        # the workbench's restart (exit code 23, e.g. after the Jamaica configuration, or 24, File > Restart) starts it again
        while :; do rc=0; eclipse || rc=$?; [ $rc = 23 ] || [ $rc = 24 ] || exit $rc; done ;;
    test)
        build; assemble
        rm -rf "$RUN/workspace" "$RUN/secure_storage"
        # the tests' secure storage lies in run/, its master password in a file instead of a prompt
        echo tests > "$RUN/secure.password"
        KEYRING=(-eclipse.keyring "$RUN/secure_storage" -eclipse.password "$RUN/secure.password")
        TIMEOUT=2400 eclipse -Djamaica.tests="${2:-all}" -Djamaica.root="$ROOT" 2>&1 | tee "$RUN/test.log"
        summary=$(grep -E '^[0-9]+ passed, [0-9]+ failed$' "$RUN/test.log" | tail -1)
        [ -n "$summary" ] || { echo "the tests did not finish"; exit 1; }
        case "$summary" in *" 0 failed") ;; *) exit 1 ;; esac ;;
    *)
        echo "usage: $0 start|test [name]"; exit 2 ;;
esac
