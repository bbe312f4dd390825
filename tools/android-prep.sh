#!/usr/bin/env bash
# android-prep.sh BASEDIR BUILD_DIR APP_PACKAGE
#
# Run by exec-maven-plugin in the generate-sources phase, after maven-dependency-plugin has copied
#   every compile-scope AAR to BUILD_DIR/aar/main/*.aar, every test-only AAR to BUILD_DIR/aar/test/*.aar,
#   and kotlin-compiler-embeddable / kotlin-android-extensions jars to BUILD_DIR/kotlin-plugins/.
#  0. copies src/main/java, less the files that excluded-sources.txt names, to BUILD_DIR/src-main
#  1. unzips each AAR next to itself; classes.jar + libs/*.jar of every AAR -> BUILD_DIR/classes
#  3. tools/ResFix.java on the AAR res dirs (one definition per attr, aapt2-only syntax),
#     then aapt: app R.java (+ R for each AAR package) -> BUILD_DIR/generated-sources/r,
#     compiled resources -> BUILD_DIR/app.ap_
#  4. BUILD_DIR/test-classes/com/android/tools/test_config.properties for Robolectric
#
# Environment: AAPT (default aapt), ANDROID_FRAMEWORK_RES (default Debian's framework-res.apk),
#   JDK_BIN (dir with javac/jar), ANDROID_MANIFEST, ANDROID_RES, ANDROID_ASSETS, R_MODE (stub|full).
set -euo pipefail

BASE=$(cd "${1:?basedir}" && pwd)
OUT=${2:-$BASE/target}
APP_PKG=${3:?app package}
AAPT=${AAPT:-aapt}
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
MANIFEST=${ANDROID_MANIFEST:-$BASE/src/main/AndroidManifest.xml}
APP_RES=${ANDROID_RES:-$BASE/src/main/res}
APP_ASSETS=${ANDROID_ASSETS:-$BASE/src/main/assets}
R_MODE=${R_MODE:-stub}
# AARs whose directory name starts with one of these come first: their resources win over
# same-named ones of later AARs (aapt: first -S wins), while their classes are unpacked first,
# so later AARs' copies of duplicate classes win (e.g. androidx.core over support-compat).
AAR_FIRST=${AAR_FIRST:-com.android.support android.arch}
JB=${JDK_BIN:-}; JB=${JB:+$JB/}
GEN=$OUT/generated-sources/r
KP=$OUT/kotlin-plugins

command -v "$AAPT" >/dev/null || { echo "android-prep: $AAPT not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FW" ] || { echo "android-prep: $FW not found (apt-get install android-framework-res)" >&2; exit 1; }
mkdir -p "$OUT/classes" "$OUT/test-classes" "$GEN"

unzip_to() { # $1 = archive, $2 = destination dir
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && "${JB}jar" xf "$1"); fi
}

unpack_aars() { # $1 = dir of *.aar; each is unzipped afresh to a sibling dir (ResFix edits them)
  local a d
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    d=${a%.aar}; rm -rf "$d"; unzip_to "$a" "$d"
  done
}

extract_jars() { # $1 = unpacked AAR dir, $2 = class dir
  local j
  for j in "$1"/classes.jar "$1"/libs/*.jar; do [ -f "$j" ] && unzip_to "$j" "$2"; done
  return 0
}

# ---- 0. the sources in the build ----------------------------------------------------------------
rm -rf "$OUT/src-main"; mkdir -p "$OUT/src-main"
(cd "$BASE/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) > "$OUT/all-sources.txt"
sed -n 's|^src/main/java/\([^ #]*\).*|\1|p' "$BASE/excluded-sources.txt" 2>/dev/null | sort > "$OUT/excluded.txt" || true
comm -23 "$OUT/all-sources.txt" "$OUT/excluded.txt" | (cd "$BASE/src/main/java" && xargs -r cp --parents -t "$OUT/src-main")

# ---- 1. AAR classes ----------------------------------------------------------------------------
unpack_aars "$OUT/aar/main"
unpack_aars "$OUT/aar/test"
res_args=(-S "$APP_RES")   # aapt: earlier -S wins on overlap (app first)
pkgs=()
n=0
ordered=()
for p in $AAR_FIRST; do for d in "$OUT"/aar/main/"$p"*/; do [ -d "$d" ] && ordered+=("${d%/}"); done; done
for d in "$OUT"/aar/main/*/; do
  d=${d%/}; [ -d "$d" ] || continue
  case " ${ordered[*]} " in *" $d "*) ;; *) ordered+=("$d") ;; esac
done
for d in "${ordered[@]}"; do
  n=$((n + 1))
  extract_jars "$d" "$OUT/classes"
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  if [ -s "$d/R.txt" ]; then   # the library has resources, so its code references <its package>.R
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
    if [ -n "$pkg" ] && [ "$pkg" != "$APP_PKG" ]; then pkgs+=("$pkg"); fi
  fi
done
# test-only AARs (androidx.test:monitor from Robolectric, ...): classes only, also into BUILD_DIR/classes.
# Not test-classes: that is kotlinc's test output dir, and kotlinc (in Maven) cannot resolve nested
# classes of library classes that sit in its own output dir.
for d in "$OUT"/aar/test/*/; do
  [ -d "$d" ] && extract_jars "${d%/}" "$OUT/classes"
done
rm -f "$OUT/classes/META-INF/MANIFEST.MF" "$OUT"/classes/META-INF/*.SF "$OUT"/classes/META-INF/*.RSA "$OUT"/classes/META-INF/*.DSA
if [ ${#pkgs[@]} -gt 0 ]; then mapfile -t pkgs < <(printf '%s\n' "${pkgs[@]}" | sort -u); fi

# ---- 3a. make the AAR resources one set that aapt (v1) accepts (see build-support/ResFix.java) ----
if [ ${#res_args[@]} -gt 2 ] && [ -f "$BASE/tools/ResFix.java" ]; then
  lib_res=(); for ((i = 3; i < ${#res_args[@]}; i += 2)); do lib_res+=("${res_args[$i]}"); done
  "${JB}java" "$BASE/tools/ResFix.java" "${lib_res[@]}" | tail -n 1
fi

# ---- 3. aapt: resources + R ----------------------------------------------------------------------
# R_MODE=stub (default): aapt writes only the app's R (every merged id, final constants); each library
#   package gets an R whose nested classes extend the app's: the JVM resolves the AARs' compiled
#   getstatic android/support/v7/appcompat/R$attr.x through the superclass.
# R_MODE=full: aapt --extra-packages writes a complete R.java per library package (~1 MB each).
assets=()
if [ -d "$APP_ASSETS" ]; then assets=(-A "$APP_ASSETS"); fi
extra=()
if [ "$R_MODE" = full ] && [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi

rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" "${assets[@]}" \
  -I "$FW" -J "$GEN" -F "$OUT/app.ap_" \
  --custom-package "$APP_PKG" "${extra[@]}"

if [ "$R_MODE" != full ]; then
  APP_R=$GEN/${APP_PKG//.//}/R.java
  sed -i 's/^    public static final class \([a-z_]*\) {/    public static class \1 {/' "$APP_R"
  types=$(sed -n 's/^    public static class \([a-z_]*\) {/\1/p' "$APP_R")
  for pkg in "${pkgs[@]}"; do
    dir=$GEN/${pkg//.//}; mkdir -p "$dir"
    {
      echo "package $pkg;"
      echo "/** Generated by android-prep.sh: the ids are those of $APP_PKG.R */"
      echo "public final class R {"
      for t in $types; do echo "    public static final class $t extends $APP_PKG.R.$t { }"; done
      echo "}"
    } > "$dir/R.java"
  done
fi

# ---- 4. Robolectric: the app's compiled resources ------------------------------------------------
mkdir -p "$OUT/test-classes/com/android/tools" "$OUT/merged-assets"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/app.ap_
android_merged_assets=$( [ -d "$APP_ASSETS" ] && echo "$APP_ASSETS" || echo "$OUT/merged-assets" )
android_custom_package=$APP_PKG
EOF
echo "android-prep: $n AARs, ${#pkgs[@]} library R packages (R_MODE=$R_MODE), $(( ${#res_args[@]} / 2 )) res dirs -> $OUT/app.ap_"
