#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, phase generate-sources) after dependency:copy-dependencies
# has put the AAR files into target/aar/main and target/aar/test.
# 0. unpacks each AAR next to itself; its classes.jar and libs/*.jar go into target/classes
#    (test AARs: target/test-classes), which are on every class path Maven builds
# 1. links src/main/res + every AAR's res/ with Debian's aapt into target/resources.ap_
# 2. writes R classes for every AAR package that has resources, compiles them into target/classes
# 3. checks the hand-written R.java of the app against the ids aapt really assigned
# 4. writes com/android/tools/test_config.properties for Robolectric (binary resources)
# Needs: apt-get install -y aapt android-framework-res unzip
set -euo pipefail
android_all=${1:?usage: aar.sh ANDROID_ALL_JAR}   # org.robolectric:android-all, from Maven

base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
aars="$target/aar/main"
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
manifest="$base/src/main/AndroidManifest.xml"
gen="$target/generated-sources/aapt"

command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f "$framework" ] ||
  { echo "aar.sh: needs aapt, unzip and $framework (apt-get install -y aapt android-framework-res unzip)" >&2; exit 1; }

aapt1_compat() { # AARs are built for aapt2; rewrite what Debian's aapt (v1) rejects
  [ -d "$1/res" ] || return 0
  find "$1/res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
}

unpack() { # $1: folder of .aar files, $2: where their classes go
  local f d j
  mkdir -p "$2"
  for f in "$1"/*.aar; do
    [ -f "$f" ] || continue
    d="${f%.aar}"
    [ "$d/.unpacked" -nt "$f" ] && continue
    rm -rf "$d" && mkdir -p "$d"
    # exit 11: one of the patterns matched nothing (e.g. no libs/), which is fine
    unzip -qqo "$f" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$d" 2>/dev/null || [ $? = 11 ]
    aapt1_compat "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qqo "$j" -d "$2"; fi
    done
    touch "$d/.unpacked"
  done
}
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$aars"/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  # an R class for every AAR that declares resources (its R.txt is not empty)
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v -x -F "$app_pkg" | sort -u | paste -sd: -)

rm -rf "$gen" && mkdir -p "$gen" "$target/classes"
# Debian's framework-res.apk is API 29.  Framework attributes added since (android:lStar in
# androidx.core, android:dataExtractionRules in the manifest, ...) go into a small extra
# "android" package with their real ids, read from android-all's android.R$attr, so that aapt
# links them as the framework's own.  Their format is left wide open (no enums or flags).
extra_dir="$target/aapt/framework-extra"
mkdir -p "$extra_dir/res/values"
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n' \
  > "$extra_dir/AndroidManifest.xml"
last=$(aapt dump resources "$framework" 2>/dev/null | sed -n 's/.*spec resource 0x\(0101[0-9a-f]*\) android:attr\/.*/\1/p' | tail -1)
{ echo '<resources>'
  javap -constants -cp "$android_all" 'android.R$attr' |
    sed -n 's/.* int \([A-Za-z0-9_]*\) = \([0-9]*\);/\1 \2/p' |
    while read -r name id; do
      if [ "$id" -gt $((16#$last)) ]; then
        printf '  <attr name="%s" format="reference|string|color|dimension|boolean|integer|float|fraction"/>' "$name"
        printf '<public type="attr" name="%s" id="0x%08x"/>\n' "$name" "$id"
      fi
    done
  echo '</resources>'; } > "$extra_dir/res/values/attrs.xml"
aapt package -x -f -M "$extra_dir/AndroidManifest.xml" -S "$extra_dir/res" -F "$target/aapt/framework-extra.apk"

aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$manifest" "${res_args[@]}" \
  -I "$framework" -I "$target/aapt/framework-extra.apk" \
  -F "$target/resources.ap_" -J "$gen" --extra-packages "$extra" \
  2> >(grep -v -e 'entry count' -e 'is beyond type entryCount' -e 'larger than entry count' -e 'Package not found for resource #0101' >&2)

# The app's R is hand-written: compare it with aapt's, then drop aapt's.
app_dir="$gen/${app_pkg//.//}"
ids() { # prints "type.name value" for every int field of an R.java
  awk '/class [a-z_]+ *\{/ { for (i=1;i<=NF;i++) if ($i=="class") t=$(i+1) }
       /static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
         s=$0; sub(/.*static (final )?int /,"",s); sub(/;.*/,"",s); gsub(/ /,"",s); split(s,kv,"=");
         print t "." kv[1], kv[2] }' "$1"
}
declare -A real
while read -r k v; do real[$k]=$((v)); done < <(ids "$app_dir/R.java")
bad=0
while read -r k v; do
  if [ "${real[$k]:-missing}" != "$((v))" ]; then
    printf 'R.java: %s = %s but aapt assigned %s\n' "$k" "$v" "${real[$k]:-nothing}" >&2; bad=1
  fi
done < <(ids "$base/src/main/java/${app_pkg//.//}/R.java")
[ $bad = 0 ] || { echo "aar.sh: pin these ids in src/main/res/values/public.xml" >&2; exit 1; }
rm -rf "$app_dir"

find "$gen" -name R.java > "$target/aapt-r-sources.txt"
javac -nowarn -encoding UTF-8 -d "$target/classes" @"$target/aapt-r-sources.txt"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
EOF
echo "aar.sh: resources.ap_ with $(( ${#res_args[@]} / 2 )) res dirs, R classes for $(echo "$extra" | tr ':' '\n' | wc -l) packages"
