#!/bin/bash
# Opens the AARs that copy-dependencies left in $1/aars, then runs aapt to make R and the resource apk.
set -e
T="$1"
ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$T/classes" "$T/aar-test-classes" "$T/aar" "$T/generated-sources/r"
RES_ARGS=()
for scope in compile runtime test provided; do
    [ -d "$T/aars/$scope" ] || continue
    out="$T/classes"; [ "$scope" = test ] && out="$T/aar-test-classes"
    for aar in "$T/aars/$scope"/*.aar; do
        name="$(basename "$aar" .aar)"
        dir="$T/aar/$name"
        if [ ! -f "$dir/.opened" ] || [ "$aar" -nt "$dir/.opened" ]; then
            rm -rf "$dir"; mkdir -p "$dir"
            (cd "$dir" && unzip -qo "$aar")
            touch "$dir/.opened"
        fi
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$out" && unzip -qo "$jar" -x 'META-INF/*' || true)
        done
        [ "$scope" != test ] && [ -d "$dir/res" ] && RES_ARGS+=(-S "$dir/res")
    done
done
# cordova-android from the npm registry: its framework's Java sources (a source root of the pom)
# and its cordova.js (an asset, js/cordova.js, that LoadingActivity copies next to the device pages)
CORDOVA="$T/cordova"
if [ ! -f "$CORDOVA/package/framework/src/org/apache/cordova/CordovaPlugin.java" ]; then
    rm -rf "$CORDOVA"; mkdir -p "$CORDOVA"
    (cd "$CORDOVA" && npm pack -q cordova-android@8.1.0 > /dev/null && tar xzf cordova-android-8.1.0.tgz)
fi
mkdir -p "$CORDOVA/assets/js"
cp "$CORDOVA/package/bin/templates/project/assets/www/cordova.js" "$CORDOVA/assets/js/cordova.js"
EXTRA=android.support.design:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.v7.cardview:android.support.coordinatorlayout:android.support.transition:android.support.percent:android.support.mediacompat:android.support.compat:com.mobeta.android.dslv
aapt package -f -m --auto-add-overlay \
    -M "$ROOT/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$ROOT/src/main/res" "${RES_ARGS[@]}" \
    -A "$ROOT/src/main/assets" -A "$CORDOVA/assets" \
    --extra-packages "$EXTRA" \
    -J "$T/generated-sources/r" -F "$T/resources.ap_"
