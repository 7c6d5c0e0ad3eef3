#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources (see pom.xml).
#  1. unzips every AAR that maven-dependency-plugin copied to target/aar-files/{main,test}
#     into target/aar/{main,test}/<groupId>.<artifactId>/ (plexus-archiver has no 'aar' unarchiver,
#     so dependency:unpack-dependencies fails on AARs; the JDK's `jar` tool is used instead),
#  2. unzips each AAR's classes.jar (and libs/*.jar) into target/classes (main AARs) or
#     target/test-classes (test AARs) so that kotlinc, javac and surefire see them,
#  3. runs Debian's aapt (v1) over the app's res + every AAR's res, writing R.java for the
#     app packages and every library package, and the binary resource package (.ap_)
#     that Robolectric loads.
set -euo pipefail

target=$1          # ${project.build.directory}
manifest=$2        # app AndroidManifest.xml
app_res=$3         # app res dir
framework=$4       # Debian's framework-res.apk (API 29); aapt v1 can't use the android-all jar
r_out=$5           # generated R.java root
app_extra_pkgs=$6  # colon-separated extra app packages (besides the manifest package)
assets=${7:-}      # optional assets dir

JAR=${JAVA_HOME:+$JAVA_HOME/bin/jar}; [ -n "$JAR" ] && [ -x "$JAR" ] || JAR=jar
command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }

extract_aars() {   # $1 = main|test, $2 = class output dir
  local kind=$1 classes_out=$2 aar name dir stamp jar
  mkdir -p "$classes_out"
  for aar in "$target/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar/$kind/$name"
    if [ ! -f "$dir/.extracted" ] || [ "$aar" -nt "$dir/.extracted" ]; then
      rm -rf "$dir" && mkdir -p "$dir"
      (cd "$dir" && "$JAR" xf "$aar")
      touch "$dir/.extracted"
    fi
    # unzip classes.jar (+ libs/*.jar) once per AAR into the class output directory
    stamp="$classes_out/META-INF/aar-classes/$name"
    if [ ! -f "$stamp" ] || [ "$dir/.extracted" -nt "$stamp" ]; then
      for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] || continue
        (cd "$classes_out" && "$JAR" xf "$jar" && rm -f META-INF/MANIFEST.MF)
      done
      mkdir -p "${stamp%/*}" && touch "$stamp"
    fi
  done
}

extract_aars main "$target/classes"
extract_aars test "$target/test-classes"

# Library res dirs and packages (only AARs that have resources)
res_args=()
pkgs=()
for dir in "$target"/aar/main/*/; do
  dir=${dir%/}
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  fi
done
pkgs_unique=$(printf "%s\n" "${pkgs[@]}" | sort -u | paste -sd: -)
extra="${app_extra_pkgs}${pkgs_unique:+:$pkgs_unique}"

mkdir -p "$r_out"
asset_args=()
[ -n "$assets" ] && [ -d "$assets" ] && asset_args=(-A "$assets")

# -S order: first match wins, so the app's res comes first; the libraries follow in name
# order (support 28.0.0 has only 5 same-named values across AARs, all in appcompat-v7 and
# support-compat/-media-compat, which sort after it). --auto-add-overlay is required: without
# it every resource that only a later -S dir has is an error ("appears in overlay but not in
# the base package"). --extra-packages: one R.java (same ids) per package listed.
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$manifest" \
  -I "$framework" \
  -S "$app_res" "${res_args[@]}" \
  "${asset_args[@]}" \
  -J "$r_out" \
  --extra-packages "$extra" \
  -F "$target/resources.ap_"
