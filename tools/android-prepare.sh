#!/bin/bash
# Unpacks the AAR dependencies listed by maven-dependency-plugin onto the class path and runs
# Debian's aapt to make R (for the app and every library package) and the resource package
# (target/app.ap_) that Robolectric reads. Called by Maven in generate-sources.
set -e
FRAMEWORK_RES="$1"
T=target
AARS=$T/aars
GEN=$T/generated-sources/android
rm -rf "$AARS"; mkdir -p "$AARS" "$GEN" $T/classes $T/test-classes

{ tr ':' '\n' < $T/aars-compile.txt; echo; } | sed '/^$/d' > $T/aars-compile.lst
{ tr ':' '\n' < $T/aars-test.txt; echo; } | sed '/^$/d' | grep -vxF -f $T/aars-compile.lst > $T/aars-test.lst || true

unpack() { # aar, classes dir
    local dir="$AARS/$(printf %02d "$n")-$(basename "$1" .aar)"
    n=$((n + 1))
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; }
    done
    if [ "$2" = $T/classes ]; then
        if [ -d "$dir/res" ]; then RES="$RES -S $dir/res"; fi
        if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
            PKGS="$PKGS:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
        fi
    fi
}

n=0 RES="" PKGS=""
while read -r aar; do unpack "$aar" $T/classes; done < $T/aars-compile.lst
while read -r aar; do unpack "$aar" $T/test-classes; done < $T/aars-test.lst

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
    -S src/main/res $RES -J "$GEN" --extra-packages "${PKGS#:}" -F $T/app.ap_
