#!/usr/bin/env bash
# Android build steps Maven has no plugin for; exec-maven-plugin runs this in generate-sources.
#   in : target/aar/main.list, target/aar/test.list  AAR files (':'-separated, Maven's resolution order),
#        written by maven-dependency-plugin:build-classpath (main = compile+runtime scope, test = all scopes)
#   out: target/classes/                 classes.jar (+ libs/*.jar) of every main AAR, unpacked, so that
#                                        kotlinc, javac and surefire all see them
#        target/aar/test-classes/        the same for test-only AARs (androidx.test:monitor ...):
#                                        surefire additionalClasspathElements
#        target/generated-sources/aapt/  R.java for the app package (final ids) and, from each AAR's R.txt, for its package
#        target/app-res.apk              compiled manifest + resources.arsc + res/ : Robolectric's android_resource_apk
set -euo pipefail
basedir=$1
target=$2
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
framework_api=29           # API level of $framework: res dirs qualified -vNN above it are dropped from AARs
manifest=$basedir/src/main/AndroidManifest.xml
work=$target/aar
gen=$target/generated-sources/aapt
apk=$target/app-res.apk
# How library R classes are made: per-library (default): from each AAR's R.txt with the app's ids, app R final;
# extra-packages: aapt --extra-packages --non-constant-id (every package gets the whole table, all ids non-final)
r_mode=${ANDROID_R_MODE:-per-library}

command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework missing: apt-get install android-framework-res" >&2; exit 1; }

extract() { # zip dest [unzip args...]   (unzip if there, else the JDK's jar, which takes all entries)
  local zip=$1 dest=$2; shift 2
  mkdir -p "$dest"
  if command -v unzip >/dev/null; then unzip -qo "$zip" "$@" -d "$dest" || { rc=$?; [ $rc -eq 11 ] || [ $rc -eq 1 ]; }   # 11: no such entry; 1: warning only
  else (cd "$dest" && jar xf "$zip"); fi
}

list() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }

# AARs are built for aapt2; rewrite what aapt v1 (Android 10) rejects in their res/:
#  values: <id name="x"/>                      -> <item type="id" name="x"/>   ("Found tag id where item is expected")
#          <attr format="f" name="android:x"/> -> <attr name="android:x"/>     ('Attribute "android:x" has already been defined')
#          <dimen name="x">30%</dimen>         -> <item type="dimen" format="fraction" ...> ("Fraction types not allowed")
#  other XML: "@id/x" -> "@+id/x"    (aapt2 takes ids defined further down; aapt v1: "No resource found that matches")
#  res/*-vNN/ with NN > framework_api: dropped (they name android: resources the API 29 framework lacks)
aapt1_compat() {
  local res=$1/res d v
  [ -d "$res" ] || return 0
  for d in "$res"/*-v[0-9]*; do
    [ -d "$d" ] || continue
    v=$(basename "$d" | sed -E 's/.*-v([0-9]+)$/\1/')
    [[ $v =~ ^[0-9]+$ ]] && [ "$v" -gt "$framework_api" ] && rm -rf "$d"
  done
  find "$res" -name '*.xml' ! -path '*/values*/*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  find "$res" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
    -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
}

# unpack each AAR once, into target/aar/<file name>/
unpack() {
  local aar=$1 dir=$work/$(basename "$1" .aar)
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"
    extract "$aar" "$dir" classes.jar 'libs/*' AndroidManifest.xml R.txt 'res/*'
    aapt1_compat "$dir"
    touch "$dir/.unpacked"
  fi
  echo "$dir"
}

# unpack the classes of the AARs in list $1 into $2; redone from scratch whenever the list changes,
# so that no class of an older version stays behind (stamp kept inside $2)
merge_classes() {
  local lst=$1 dest=$2 skip=${3:-} stamp=$2/META-INF/aar-classes.list aar dir jar
  if [ -f "$stamp" ] && cmp -s "$lst" "$stamp"; then return 0; fi
  rm -rf "$dest"; mkdir -p "$dest/META-INF"
  while read -r aar; do
    [ -n "$skip" ] && grep -qF "$aar" "$skip" && continue
    dir=$(unpack "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && extract "$jar" "$dest" -x 'META-INF/MANIFEST.MF'
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
  done < <(list "$lst")
  cp "$lst" "$stamp"
}

merge_classes "$work/main.list" "$target/classes"
merge_classes "$work/test.list" "$work/test-classes" "$work/main.list"

# aapt: app res first (the first -S wins), then the AARs in Maven's order
res_args=(-S "$basedir/src/main/res")
libs=()   # "package R.txt" of every AAR with resources
while read -r aar; do
  dir=$(unpack "$aar")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -n "$pkg" ] && { [ -s "$dir/R.txt" ] || { [ ! -f "$dir/R.txt" ] && [ -d "$dir/res" ]; }; }; then
    libs+=("$pkg $dir/R.txt")
  fi
done < <(list "$work/main.list")
assets=()
[ -d "$basedir/src/main/assets" ] && assets=(-A "$basedir/src/main/assets")

r_args=()
if [ "$r_mode" = extra-packages ]; then
  r_args=(--non-constant-id --extra-packages "$(for l in "${libs[@]}"; do echo "${l%% *}"; done | awk '!seen[$0]++' | paste -sd: -)")
fi

rm -rf "$gen" "$work/symbols"; mkdir -p "$gen" "$work/symbols"
( set -x
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$manifest" -I "$framework" "${res_args[@]}" "${assets[@]}" "${r_args[@]}" \
    -J "$gen" --output-text-symbols "$work/symbols" -F "$apk" )
[ "$r_mode" = extra-packages ] && exit 0

# one R class per library package, holding the symbols of its R.txt with the app's final ids
# (what the Android Gradle plugin does; aapt's --extra-packages would copy the whole table into each)
app_symbols=$work/symbols/R.txt
lib_r() { # package R.txt
  local pkg=$1 symbols=$2 out=$gen/$(echo "$1" | tr . /)
  [ -f "$out/R.java" ] && return 0          # package already generated (app or an earlier AAR)
  [ -f "$symbols" ] || symbols=$app_symbols  # an AAR without R.txt gets the whole table
  mkdir -p "$out"
  awk -v pkg="$pkg" '
    FNR == NR { if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); arr[$2 " " $3] = v } else val[$2 " " $3] = $4; next }
    { k = $2 " " $3
      if ($1 == "int[]") { if (k in arr) body[$2] = body[$2] "    public static int[] " $3 " = new int[] " arr[k] ";\n" }
      else if (k in val) body[$2] = body[$2] "    public static int " $3 " = " val[k] ";\n" }
    END { printf "package %s;\n\npublic final class R {\n", pkg
          for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
          print "}" }' "$app_symbols" "$symbols" > "$out/R.java"
}
for lib in "${libs[@]}"; do lib_r $lib; done
