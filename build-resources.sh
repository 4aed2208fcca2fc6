#!/usr/bin/env bash
# Unpacks the support libraries' AARs (copied to target/aars by Maven), puts their classes on the class path
# (target/classes) and runs Debian's aapt over the app's resources plus theirs, giving R and the resource package.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res=() pkgs=()
for f in "$T"/aars/*.aar; do
    d="$T/aar/$(basename "$f" .aar)"
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && (cd "$d" && jar xf "$OLDPWD/$f")
    fi
    (cd "$T/classes" && jar xf "$OLDPWD/$d/classes.jar")
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
rm -rf "$T/classes/META-INF"
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -J "$T/generated-sources/r" -F "$T/app.ap_"
