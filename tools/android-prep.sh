#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin unpacked every AAR into
# .aar files copied by maven-dependency-plugin:copy-dependencies into target/aar-files/{main,test}/.
#  1. AAR classes.jar (+ libs/*.jar) -> target/classes (main) / target/test-classes (test): Maven itself
#     never puts an AAR on a class path, so the classes are merged into the output dirs instead.
#  2. Debian's aapt (v1) links app res + every AAR's res against Debian's framework-res.apk into
#     target/android/resources.apk and writes R.java for every AAR package (--extra-packages) with the SAME
#     ids as in the apk (AARs ship no R classes; compose/lifecycle/core/material3 need theirs at run time).
#     The app's own R.java is given in src/main/java (ids fixed by src/main/res/values/public.xml);
#     the generated one is only compared with it, then deleted.
#  3. target/test-classes/com/android/tools/test_config.properties tells Robolectric where apk + manifest are.
set -euo pipefail
T=${TARGET:?}; B=${BASEDIR:?}
AAPT=${AAPT:-aapt}; FR=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
APP_PKG=${APP_PKG:-org.fenvirex.communicator}
command -v "$AAPT" >/dev/null || { echo "android-prep: '$AAPT' not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FR" ] || { echo "android-prep: $FR missing: apt-get install -y android-framework-res" >&2; exit 1; }

extract() { # jar destdir
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}
# ---- 0. unzip the .aar files copied by maven-dependency-plugin:copy-dependencies
for scope in main test; do
  rm -rf "$T/aar/$scope"; mkdir -p "$T/aar/$scope"
  for a in "$T/aar-files/$scope"/*.aar; do
    [ -f "$a" ] || continue
    n=$(basename "$a" .aar); mkdir -p "$T/aar/$scope/$n"
    if command -v unzip >/dev/null; then unzip -qo "$a" -d "$T/aar/$scope/$n"; else (cd "$T/aar/$scope/$n" && jar xf "$a"); fi
  done
done
# ---- 1. classes
for scope in main test; do
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
  mkdir -p "$out"
  seen=""
  for d in "$T/aar/$scope"/*/; do
    [ -d "$d" ] || continue
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      for km in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null || true); do
        case " $seen " in *" $km "*) echo "android-prep: WARNING duplicate $km ($j)" >&2;; esac
        seen="$seen $km"
      done
      extract "$j" "$out"
    done
  done
done
# ---- 2. resources
GEN="$T/generated-sources/aapt"; OUT="$T/android"
rm -rf "$GEN" "$OUT"; mkdir -p "$GEN" "$OUT/assets" "$OUT/res-fixed"
MANIFEST="$B/src/main/AndroidManifest.xml"
[ -f "$B/src/test/AndroidManifest.xml" ] && MANIFEST="$B/src/test/AndroidManifest.xml"   # test manifest: adds test activities
cp "$MANIFEST" "$OUT/AndroidManifest.xml"
resargs=(); pkgs=()
[ -d "$B/src/main/res" ] && resargs+=(-S "$B/src/main/res")
for d in "$T/aar/main"/*/ "$T/aar/test"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    n=$(basename "$d"); cp -r "$d/res" "$OUT/res-fixed/$n"
    # framework-res.apk from Debian is API 29: drop attributes it does not know (API 31+)
    # aapt v1 does not know aapt2's <id name=".."/> shorthand
    grep -rl '<id ' "$OUT/res-fixed/$n" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' || true
    grep -rlE 'android:(lStar)' "$OUT/res-fixed/$n" 2>/dev/null | xargs -r sed -i -E '/<attr name="android:lStar"\/>/d; /<item name="android:lStar">/d; s/ android:lStar="[^"]*"//g'  || true
    resargs+=(-S "$OUT/res-fixed/$n")
  fi
  [ -n "$p" ] && [ "$p" != "$APP_PKG" ] && pkgs+=("$p")
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
"$AAPT" package -f --auto-add-overlay --no-version-vectors \
  -M "$OUT/AndroidManifest.xml" -I "$FR" "${resargs[@]}" \
  --extra-packages "$extra" -m -J "$GEN" -F "$OUT/resources.apk"
# the app's R.java is hand-given; check the generated ids agree, then drop the generated one
APPR="$GEN/${APP_PKG//.//}/R.java"
GIVEN="$B/src/main/java/${APP_PKG//.//}/R.java"
if [ -f "$GIVEN" ] && [ -f "$APPR" ]; then
  norm() { awk '/class [a-z_]+ *\{/{match($0,/class [a-z_]+/);c=substr($0,RSTART+6,RLENGTH-6)} /public static (final )?int [A-Za-z0-9_]+ *=/{gsub(/[;=]/," ");for(i=1;i<=NF;i++)if($i=="int"){n=$(i+1);v=$(i+2)}; print c"."n" "v}' "$1" | while read -r k v; do echo "$k=$((v))"; done | sort; }
  norm "$GIVEN" > "$OUT/R-given.txt"; norm "$APPR" > "$OUT/R-aapt.txt"
  if ! comm -23 "$OUT/R-given.txt" "$OUT/R-aapt.txt" | grep -q .; then echo "android-prep: given R.java ids match resources.apk"
  else echo "android-prep: ids of given R.java differ from resources.apk:" >&2; comm -23 "$OUT/R-given.txt" "$OUT/R-aapt.txt" | head -20 >&2; exit 1; fi
  rm -f "$APPR"
fi
# ---- 3. Robolectric config
cfg="$T/test-classes/com/android/tools"; mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<CFG
android_merged_manifest=$OUT/AndroidManifest.xml
android_merged_assets=$OUT/assets
android_resource_apk=$OUT/resources.apk
android_custom_package=$APP_PKG
CFG
echo "android-prep: $(ls "$T/aar/main" | wc -l) main + $(ls "$T/aar/test" 2>/dev/null | wc -l) test AARs; R for ${#pkgs[@]} packages"
