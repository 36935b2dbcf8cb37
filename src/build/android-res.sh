#!/bin/bash
# Android resource + AAR step, run by exec-maven-plugin in generate-sources (after
# maven-dependency-plugin copied every AAR into target/aar/{compile,runtime,test}/).
#  1. classes.jar (+ libs/*.jar) of each AAR -> target/classes (main) or target/test-classes (test)
#  2. aapt (Debian's aapt 1, linked against API 29 framework-res.apk) over app res + every
#     main AAR's res -> target/resources.ap_ and R.java for every library package
#     (not for the app package: its R.java is checked in, and a public.xml generated from
#     it makes aapt give every app resource the id that R.java has)
#  3. javac the library R classes into target/classes
#  4. target/test-classes/com/android/tools/test_config.properties for Robolectric
set -euo pipefail
FRAMEWORK=${1:-/usr/share/android-framework-res/framework-res.apk}
T=${2:-target}
GEN=$T/generated-sources/aapt
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf "$GEN" $T/aar-res $T/aar-x $T/app-public && mkdir -p "$GEN" $T/aar-res $T/aar-x/main $T/aar-x/test $T/classes $T/test-classes/com/android/tools

# 0. unzip each AAR into target/aar-x/main/<name> or target/aar-x/test/<name>
for f in $T/aar/compile/*.aar $T/aar/runtime/*.aar $T/aar/test/*.aar; do
  [ -f "$f" ] || continue
  scope=main; [[ $f == $T/aar/test/* ]] && scope=test
  unzip -qo "$f" -d $T/aar-x/$scope/$(basename "$f" .aar)
done

# 1. library classes
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  for d in $T/aar-x/$scope/*/; do
    for j in "$d"classes.jar "$d"libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qo "$j" -x 'META-INF/MANIFEST.MF' -d $out 2>/dev/null || [ $? = 11 ]  # 11: nothing excluded
    done
  done
done

# two AARs with the same META-INF/*.kotlin_module would hide one module's top-level functions
dup=$(for j in $T/aar-x/*/*/classes.jar; do unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null; done | sort | uniq -d)
[ -z "$dup" ] || echo "WARNING: duplicate Kotlin module files across AARs: $dup" >&2

# 2. resources: copy each main AAR's res (so it can be filtered) and collect its package name
res=() pkgs=()
for d in $T/aar-x/main/*/; do
  n=$(basename "$d")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    cp -r "$d"res $T/aar-res/$n
    res+=(-S $T/aar-res/$n)
  fi
done
# aapt 1 compatibility filters on the copies
#  - <id name="x"/> is aapt2 shorthand: aapt 1 wants <item type="id" name="x"/>
find $T/aar-res -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
#  - the framework is API 29: drop resource dirs qualified for API 30+ (Robolectric then
#    uses the unqualified ones), and every android:ATTR that API 29 does not define
#    (android:lStar in androidx.core ...) from styleables, styles and XML attributes
find $T/aar-res -mindepth 2 -maxdepth 2 -type d | grep -E -- '-v(3[0-9]|[4-9][0-9])$' | xargs -r rm -rf
aapt dump resources "$FRAMEWORK" | sed -n -E 's/.*spec resource 0x0101[0-9a-f]{4} android:attr\/([A-Za-z0-9_]+): flags=0x40000000.*/\1/p' > $T/framework-attrs.txt
KNOWN=$T/framework-attrs.txt find $T/aar-res -name '*.xml' -exec perl -0pi -e '
  BEGIN { local $/ = "\n"; open F, "<", $ENV{KNOWN} or die; %k = map { chomp; ($_, 1) } <F>; }
  s{<attr\s+name="android:(\w+)"[^>]*?/>[ \t]*\n?}{ $k{$1} ? $& : "" }ge;
  s{<item\s+name="android:(\w+)"[^>]*>.*?</item>[ \t]*\n?}{ $k{$1} ? $& : "" }gse;
  s{\s+android:(\w+)="[^"]*"}{ $k{$1} ? $& : "" }ge;' {} +
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -1)
# the app's checked-in R.java is the source of truth for its ids: turn it into public.xml
# (ids may be hex or decimal; R.style.A_B is resource style/A.B)
app_r=src/main/java/${app_pkg//.//}/R.java
mkdir -p $T/app-public/values
perl -ne 'BEGIN { print "<resources>\n" } $t = $1 if /static final class (\w+)/;
  if ($t ne "styleable" && /static (?:final )?int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/) {
    ($n, $id) = ($1, $2); $id = sprintf("0x%08x", $id) unless $id =~ /^0x/; $n =~ tr/_/./ if $t eq "style";
    print "  <public type=\"$t\" name=\"$n\" id=\"$id\"/>\n" }
  END { print "</resources>\n" }' "$app_r" > $T/app-public/values/public.xml
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$app_pkg" | paste -sd: -)

# aapt rejects a public id for a resource that does not exist: drop those ids once and retry
for try in 1 2; do
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res -S $T/app-public "${res[@]}" \
    -I "$FRAMEWORK" -J "$GEN" --extra-packages "$extra" -F $T/resources.ap_ 2> $T/aapt.log && break
  gone=$(sed -n 's#.*Public symbol \([a-z-]*/[A-Za-z0-9_.]*\) declared here is not defined.*#\1#p' $T/aapt.log)
  if [ $try = 2 ] || [ -z "$gone" ]; then cat $T/aapt.log >&2; exit 1; fi
  echo "WARNING: R.java names resources that res/ does not define, their ids are not pinned:" $gone >&2
  for r in $gone; do grep -v -F "type=\"${r%%/*}\" name=\"${r#*/}\"" $T/app-public/values/public.xml > $T/p.xml; mv $T/p.xml $T/app-public/values/public.xml; done
done
cat $T/aapt.log >&2

# the app's own R.java is checked in: drop aapt's copy
rm -f "$GEN/${app_pkg//.//}/R.java"

# 3. library R classes
javac -nowarn -d $T/classes $(find "$GEN" -name R.java)

# 4. Robolectric's build-system API
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$app_pkg
EOF
