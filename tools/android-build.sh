#!/usr/bin/env bash
# Android steps of the Maven build (run by maven-antrun-plugin at generate-sources, with the project's folder):
# unpacks the AARs that maven-dependency-plugin copied into target/aar-files, puts their classes on the class path,
# links the app's and the libraries' resources with aapt2 into R classes and the resources APK, and writes the
# test_config.properties through which Robolectric finds the manifest and that APK.
# Each step is skipped when nothing it reads has changed.
set -euo pipefail
base="$1"
t="$base/target"
cd "$base"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aar" "$t/classes" "$t/test-classes" "$t/aapt2/libs" "$t/robolectric" "$t/generated-sources/r"

# $1: main or test; $2: where the classes go (unzip exits 11 when an excluded pattern matches nothing)
unpack() {
    local changed=0 aar name dir jar
    for aar in "$t/aar-files/$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir="$t/aar/$name"
        if [ ! "$dir/.done" -nt "$aar" ] || [ ! "$dir/.done" -nt "$base/pom.xml" ]; then
            rm -rf "$dir"
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
            touch "$dir/.done"
            changed=1
        fi
    done
    [ "$changed" = 1 ] || [ ! -e "$2/.aar-classes-$1" ] || return 0
    # support library first, AndroidX last without the support classes that androidx.core repeats
    for dir in "$t/aar-files/$1"/*.aar; do
        [ -e "$dir" ] || continue
        dir="$t/aar/$(basename "$dir" .aar)"
        case "$(basename "$dir")" in androidx.*) continue ;; esac
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qqo "$jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; fi
        done
    done
    for dir in "$t/aar"/androidx.*; do
        [ -e "$t/aar-files/$1/$(basename "$dir").aar" ] || continue
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qqo "$jar" -d "$2" -x 'META-INF/*' 'android/support/*' || [ $? = 11 ]; fi
        done
    done
    touch "$2/.aar-classes-$1"
}
unpack main "$t/classes"
unpack test "$t/test-classes"

# library resources, compiled once per AAR
packages=()
libs=()
for dir in "$t/aar"/*/; do
    dir=${dir%/}
    name=$(basename "$dir")
    [ -e "$t/aar-files/main/$name.aar" ] || continue
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        zip="$t/aapt2/libs/$name.zip"
        [ "$zip" -nt "$dir/.done" ] || aapt2 compile --dir "$dir/res" -o "$zip"
        libs+=(-R "$zip")
    fi
done

# the app's resources, then the link; the app comes last so that its resources win
apk="$t/robolectric/resources.ap_"
if [ ! -e "$apk" ] || [ -n "$(find src/main/res src/main/assets src/main/AndroidManifest.xml pom.xml tools -newer "$apk" | head -1)" ]; then
    rm -rf "$t/aapt2/app.zip" "$t/generated-sources/r"
    mkdir -p "$t/generated-sources/r"
    aapt2 compile --dir src/main/res -o "$t/aapt2/app.zip"
    extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.zalterel.pfmuscle | paste -sd:)
    aapt2 link -o "$apk" -I "$framework" --manifest src/main/AndroidManifest.xml -A src/main/assets \
        --no-compress --java "$t/generated-sources/r" --auto-add-overlay --extra-packages "$extra" \
        "${libs[@]}" -R "$t/aapt2/app.zip"
fi

mkdir -p "$t/test-classes/com/android/tools"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$apk
android_custom_package=com.zalterel.pfmuscle
EOF
