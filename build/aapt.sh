#!/usr/bin/env bash
# Links the app's resources with Debian's aapt: makes R for com.jalnevo.xshare and for each AAR's package
# (target/generated-sources/r), the resource package that Robolectric loads (target/xshare.ap_) and the
# test_config.properties that points Robolectric at it. Run by the build (pom.xml, generate-sources).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
aars="$root/aars/target/aars"
out="$root/target"
[ -d "$aars" ] || { echo "aapt.sh: $aars is missing: run 'mvn -f aars/pom.xml install' first" >&2; exit 1; }
rm -rf "$out/aar-res" "$out/generated-sources/r"
mkdir -p "$out/aar-res" "$out/generated-sources/r" "$out/generated-test-config/com/android/tools"
args=() pkgs=()
for d in "$aars"/*/; do
  name=$(basename "$d")
  [ -f "$d/AndroidManifest.xml" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  if [ -d "$d/res" ]; then
    # aapt v1 rejects <id name="x"/> inside <resources>: write it as <item type="id" .../>
    cp -r "$d/res" "$out/aar-res/$name"
    find "$out/aar-res/$name" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=\("[^"]*"\)\s*\/>/<item type="id" name=\1\/>/g' {} +
    args+=(-S "$out/aar-res/$name")
  fi
done
assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" -F "$out/xshare.ap_" --extra-packages "$extra"
cat > "$out/generated-test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/xshare.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.jalnevo.xshare
PROPS
