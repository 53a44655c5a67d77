#!/usr/bin/env bash
# Unpacks the AndroidX/Glide AARs that Maven copied, puts their classes on the class path, and runs
# Debian's aapt over the app's res and every AAR's res to make R and the resource APK.
# Called by the pom in generate-sources: build-res.sh <build dir> <framework-res.apk>
set -e
B="$1"
mkdir -p "$B/classes" "$B/test-classes" "$B/generated-sources/r" "$B/aar"
RES=''; PKGS=''
for f in "$B"/aar-main/*.aar; do
  d="$B/aar/$(basename "$f" .aar)"; rm -rf "$d"; unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$B/classes" -x 'META-INF/*'; fi
  if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  PKGS="$PKGS:$(sed -n 's/.*package="\([A-Za-z0-9_.]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
for f in "$B"/aar-test/*.aar; do
  d="$B/aar/test-$(basename "$f" .aar)"; rm -rf "$d"; unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$B/test-classes" -x 'META-INF/*'; fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I "$2" -J "$B/generated-sources/r" --extra-packages "${PKGS#:}" -F "$B/resources.ap_"
# The app keeps its own hand-written com.valvoza.soh.Manifest (permission.C2D_MESSAGE).
rm -f "$B/generated-sources/r/com/valvoza/soh/Manifest.java"
