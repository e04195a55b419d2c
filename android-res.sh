#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar, puts their classes in target/classes (test-only ones in target/test-classes), and
# packages the resources with Debian's aapt into target/staff.ap_, writing every library's R.java.
# The app keeps its hand-written R.java; res/values/public.xml holds its ids.
set -euo pipefail
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/generated-sources/r" "$t/classes" "$t/test-classes" "$t/tmp"
res=() pkgs=()
for aar in "$t"/aar/test/*.aar; do
    name=$(basename "$aar" .aar) d="$t/aar/x/$(basename "$aar" .aar)" out="$t/test-classes"
    [ -f "$t/aar/main/$name.aar" ] && out="$t/classes"
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'
    done
    [ "$out" = "$t/classes" ] || continue
    if [ -d "$d/res" ]; then
        # Debian's aapt knows neither <id name=".."/> in a values file nor android:lStar (API 31).
        find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$t/generated-sources/r" -F "$t/staff.ap_"
rm "$t/generated-sources/r/com/lanlero/schoolmanager/R.java"
