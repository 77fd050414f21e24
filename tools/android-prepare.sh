#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts:
# unpacks the AARs that target/aar and target/aar-test hold onto the class paths,
# compiles the app's resources with those of the AARs (Debian's aapt 1) into R and target/resources.ap_,
# and writes the file through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
X=$T/aar-x
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 = aar, $2 = class folder, $3 = anything to leave out the Kotlin module files
  local d=$X/$(basename "$1" .aar)
  rm -rf "$d"; mkdir -p "$d" "$2"
  unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    [ -n "${3:-}" ] || unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$2" 2>/dev/null || true
  done
}

# aapt 1 reads what aapt 2 wrote only after these rewrites (on a copy).
rewrite_res() { # $1 = res folder
  find "$1" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{(<declare-styleable\b.*?</declare-styleable>)}{
      my $s = $1; my %seen;
      $s =~ s{<attr\b([^>]*?)\bname="(android:[^"]+)"([^>]*?)(/?)>}{ my ($a, $n, $b, $e) = ($1, $2, $3, $4);
        $a =~ s/\s*format="[^"]*"//; $b =~ s/\s*format="[^"]*"//; "<attr$a name=\"$n\"$b$e>" }ge;
      $s =~ s{\s*<attr\b[^>]*?\bname="([^"]+)"[^>]*?(/>|>.*?</attr>)}{ $seen{$1}++ ? "" : $& }gse;
      $s }gse;'
  find "$1" -path '*/layout*/*.xml' -print0 | xargs -0 -r sed -i 's/"@id\//"@+id\//g'
}

mkdir -p $T/classes $T/test-classes $T/generated-sources/r
res_args=()
packages=()
for aar in $T/aar/*.aar; do
  unpack "$aar" $T/classes
  d=$X/$(basename "$aar" .aar)
  # (the support library's resources are older copies of androidx core's: only its classes are used)
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ] && [[ $aar != */support-compat-* ]]; then
    rewrite_res "$d/res"
    res_args+=(-S "$d/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# (the test AARs' Kotlin module files are newer than this Kotlin reads)
for aar in $T/aar-test/*.aar; do unpack "$aar" $T/test-classes no-kotlin-modules; done

extra=$(IFS=:; echo "${packages[*]}:com.amazonaws.mobilehelper")
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -S src/main/res -S stubs/res "${res_args[@]}" "${assets[@]}" -I "$FRAMEWORK" \
  -J $T/generated-sources/r --extra-packages "$extra" -F $T/resources.ap_
# the onboarding library's R is given with fixed numbers (kept by res/values/public.xml)
rm -rf $T/generated-sources/r/com/soldetia

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.zenrino.seal
PROPS
