#!/bin/bash
# Unpacks the AAR libraries' classes into target/classes (test ones into target/test-classes) and
# builds R.java and target/resources.ap_ with aapt from the app's and the libraries' resources.
set -euo pipefail
T=target; mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res); pkgs=(com.evrarel.res); assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
for a in $T/aar/*.aar $T/aar/test/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d"
  out=$T/classes; [[ $a == $T/aar/test/* ]] && out=$T/test-classes
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $out -x 'META-INF/*' 2>/dev/null
  [[ $a == $T/aar/test/* ]] && continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages $extra -F $T/resources.ap_
