#!/usr/bin/env bash
# Build step run by Maven before compiling: mirrors the sources less the files still out of the
# build (pom.xml, sources.out) and the stand-ins in stubs/, unpacks the androidx AARs (classes
# and resources), runs aapt to make R, and writes the file through which Robolectric finds the
# app's resources.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
rm -rf "$t/app-sources" && cp -r "$root/src/main/java" "$t/app-sources"
# The list is read from pom.xml itself (Maven would fold the '$$' of some file names).
out=${SOURCES_OUT:-$(sed -n '/<sources.out>/,/<\/sources.out>/p' "$root/pom.xml" | sed 's/<[^>]*>//g')}
for f in $out; do rm -f "$t/app-sources/$f"; done
# Stand-ins for devices and other programs (stubs/, each says what it stands for).
rm -rf "$t/stub-sources" && mkdir -p "$t/stub-sources"
if [ -d "$root/stubs" ]; then cp -r "$root/stubs/." "$t/stub-sources/"; fi

mkdir -p "$t/classes" "$t/test-aar-classes" "$t/aar-res" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
packages=()
res_args=()
for aar in "$t"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  out=$t/aar-res/$name
  rm -rf "$out" && mkdir -p "$out"
  unzip -q -o "$aar" classes.jar AndroidManifest.xml 'res/*' -d "$out" 2>/dev/null || true
  if [ -e "$t/aars/main/$name.aar" ]; then dest=$t/classes; else dest=$t/test-aar-classes; fi
  [ -f "$out/classes.jar" ] && unzip -q -o "$out/classes.jar" -d "$dest" -x 'META-INF/*' 2>/dev/null || true
  if [ -e "$t/aars/main/$name.aar" ] && [ -d "$out/res" ]; then
    find "$out/res" -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res_args+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done
# org.bouncycastle.math.ec holds an app class (WNafUtil3) beside bcprov's own classes. bcprov is a
# signed jar, and the JVM refuses a package whose classes come from differently signed places
# ("signer information does not match"). bcprov's classes of that one package are unpacked
# unsigned into target/classes, ahead of the jar on every class path, so the whole package comes
# from one unsigned place; the rest of BouncyCastle still comes from the signed jar.
unzip -q -o -W "${BCPROV_JAR:?the bcprov-jdk18on jar (pom.xml passes it)}" 'org/bouncycastle/math/ec/*.class' -d "$t/classes"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" -A "$root/src/main/assets" \
  "${res_args[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.carup.car
PROPS
