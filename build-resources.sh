#!/usr/bin/env bash
# Does for Maven what Android's Gradle plugin does: unpacks the AARs that the dependency plugin
# copied (their classes into target/classes, the test-only ones into target/test-classes), makes
# R.java and the resource apk with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")"
top=$(pwd)
t=$top/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

res=()
pkgs=()
unpack() { # unpack <aar> <classes dir>
    local d=$t/aar/$(basename "$1" .aar) j
    unzip -qo "$1" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
    done
    rm -rf "$2/META-INF"
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
}
for a in "$t"/aars/main/*.aar; do unpack "$a" "$t/classes"; done
for a in "$t"/aars/test/*.aar; do [ -e "$t/aar/$(basename "$a" .aar)" ] || unpack "$a" "$t/test-classes"; done

extra=$(printf '%s\n' "${pkgs[@]}" | grep -vx 'com.android.volley' | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" --custom-package net.bralalia.bayaanak --extra-packages "$extra" \
    -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=net.bralalia.bayaanak
EOF
