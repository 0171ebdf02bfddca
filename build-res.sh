#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes on the class path
# (target/classes) and makes R and the resource table (target/resources.ap_) with Debian's aapt.
set -e
T=target
mkdir -p $T/classes $T/generated-sources/r
res=()
pkgs=()
for a in $T/aar/*.aar; do
    d=${a%.aar}
    unzip -qo "$a" -d "$d"
    # this aapt reads an id only in its item form
    [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)" *\/>/<item type="id" name="\1"\/>/g' {} +
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        [ -d "$d/res" ] && res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
