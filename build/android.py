#!/usr/bin/env python3
"""Maven leaves AARs off the class path: this unpacks the classes of each AAR dependency onto the
compile (or test) class path, links the app's res with the libraries' res through aapt into R
classes and a resource table, and writes the test_config.properties that Robolectric reads."""
import glob, os, re, shutil, subprocess, sys, zipfile

base = sys.argv[1]
target = os.path.join(base, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
FRAMEWORK_API = 29  # the level of Debian's framework-res.apk
main_aars = {os.path.basename(p) for p in glob.glob(f"{target}/aar-main/*.aar")}

def unpack_classes(aar, dest):
    marker = os.path.join(target, "aar-unpacked", os.path.basename(aar))
    if os.path.exists(marker):
        return
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with zipfile.ZipFile(z.open(name)) as jar:
                    for entry in jar.namelist():
                        # Kotlin finds top-level functions through the .kotlin_module files.
                        if entry.endswith(".class") or entry.endswith(".kotlin_module"):
                            jar.extract(entry, dest)
    os.makedirs(os.path.dirname(marker), exist_ok=True)
    open(marker, "w").close()

def too_new(dirname):
    m = re.search(r"-v(\d+)$", dirname)
    return m is not None and int(m.group(1)) > FRAMEWORK_API

UNKNOWN_ATTRS = ("android:lStar",)

def copy_res(aar, dest):
    """Copies an AAR's res/, leaving out what the older framework-res cannot link."""
    package = None
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
        package = re.search(r'package="([^"]+)"', manifest).group(1)
        names = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        if not names:
            return None
        for name in names:
            parts = name.split("/")
            if len(parts) != 3 or too_new(parts[1]):
                continue
            out = os.path.join(dest, parts[1], parts[2])
            os.makedirs(os.path.dirname(out), exist_ok=True)
            data = z.read(name)
            if name.endswith(".xml"):
                text = data.decode("utf-8")
                for attr in UNKNOWN_ATTRS:
                    text = re.sub(r'\s*<attr name="%s"\s*/>' % attr, "", text)
                    text = re.sub(r'\s%s="[^"]*"' % attr, "", text)
                # aapt1 knows ids only in their older form.
                text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                data = text.encode("utf-8")
            with open(out, "wb") as f:
                f.write(data)
    return package

res_dirs, packages = [], []
shutil.rmtree(os.path.join(target, "aar-res"), ignore_errors=True)
for aar in sorted(glob.glob(f"{target}/aar/*.aar")):
    name = os.path.basename(aar)
    unpack_classes(aar, os.path.join(target, "classes" if name in main_aars else "test-classes"))
    dest = os.path.join(target, "aar-res", name[:-4])
    package = copy_res(aar, dest)
    if package:
        res_dirs.append(dest)
        if package not in packages:
            packages.append(package)

gen = os.path.join(target, "generated-sources", "r")
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--non-constant-id",
       "-M", os.path.join(base, "src/main/AndroidManifest.xml"),
       "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(target, "resources.ap_"),
       "-S", os.path.join(base, "src/main/res")]
for d in res_dirs:
    cmd += ["-S", d]
cmd += ["--extra-packages", ":".join(packages)]
subprocess.run(cmd, check=True)

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w") as f:
    f.write(f"android_merged_manifest={base}/src/main/AndroidManifest.xml\n")
    f.write(f"android_resource_apk={target}/resources.ap_\n")
    f.write(f"android_merged_assets={base}/src/main/assets\n")
    f.write("android_custom_package=com.dravaria.signtranslator\n")
