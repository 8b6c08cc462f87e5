#!/usr/bin/env bash
# Build step run by Maven in generate-sources (exec-maven-plugin):
#  1. lays the sources to compile (src/main/java and stubs/, less build/excluded.txt) into
#     $T/generated-sources/app, the one source root of kotlinc and javac;
#  2. unpacks the AARs that maven-dependency-plugin copied to $T/aars: classes onto $T/classes,
#     res into $T/aar/<name>/res (rewritten where Android 10's aapt can't read it);
#  3. runs Debian's aapt: R.java for the app's packages, an R for each AAR package, and the
#     resources apk ($T/resources.ap_) that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
mkdir -p "$T"

# 1. sources
APP=$T/generated-sources/app
rm -rf "$APP"; mkdir -p "$APP"
cp -al src/main/java/. "$APP/"
if [ -d stubs/java ]; then cp -al stubs/java/. "$APP/"; fi
{ grep -v "^\s*\(#\|$\)" build/excluded.txt || true; } | sed -e 's#^src/main/java/##' -e 's#^stubs/java/##' \
  | (cd "$APP" && xargs -r rm -f)

# 2. AARs
RDIR=$T/generated-sources/r
STAMP=$T/resources.ap_
newest=$(find pom.xml build src/main/AndroidManifest.xml src/main/res src/main/assets "$T/aars" -newer "$STAMP" -print -quit 2>/dev/null || true)
if [ -f "$STAMP" ] && [ -z "$newest" ]; then
  echo "android resources: up to date"; cp -al "$RDIR/." "$APP/"; exit 0
fi

mkdir -p "$T/classes" "$T/aar"
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  d=$T/aar/$name
  if [ ! -d "$d" ] || [ "$aar" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes" -x 'META-INF/*' 2>/dev/null || true; done
    if [ -d "$d/res" ]; then
      # drop qualifier folders of API 30 and up (attributes Android 10's aapt doesn't know)
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?$' -exec rm -rf {} +
      python3 build/fix-aar-res.py "$d/res"
    fi
  fi
  # Kotlin finds top-level functions (the -ktx extensions) through META-INF/*.kotlin_module
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" 'META-INF/*.kotlin_module' -d "$T/classes" 2>/dev/null || true
done

# 3. aapt
FW=/usr/share/android-framework-res/framework-res.apk
args=()
for d in "$T"/aar/*/res; do [ -n "$(ls -A "$d" 2>/dev/null)" ] && args+=(-S "$d"); done
ASSETS=(); [ -d src/main/assets ] && ASSETS=(-A src/main/assets)
OWN=com.renreria.mate.connectivity:com.renreria.mate.settings:com.renreria.mate.onboarding:com.renreria.mate.pairing:com.renreria.mate.uicommon:com.renreria.mate.permissions:com.renreria.nimbus.authentication:com.renreria.cloud:com.renreria.preferences:com.renreria.zushi
rm -rf "$RDIR"; mkdir -p "$RDIR"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" "${ASSETS[@]}" -I "$FW" \
  --extra-packages "$OWN" -J "$RDIR" --output-text-symbols "$T" -F "$T/resources.ap_.tmp"
python3 build/library-r.py "$T/R.txt" "$RDIR" "$T"/aar/*
mv "$T/resources.ap_.tmp" "$T/resources.ap_"
cp -al "$RDIR/." "$APP/"
echo "android resources: built"
