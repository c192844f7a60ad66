#!/usr/bin/env python3
"""Prepares the Android libraries and resources for the Maven build.

Maven resolves the AARs into target/aars; this script unpacks each one, puts its
classes on the class path (target/classes, or target/test-libs for the test
libraries) and runs Debian's aapt over the app's resources and the libraries'
resources. aapt writes R.java for the app and for every library package, and the
resource apk (target/resources.ap_) that Robolectric reads.
"""
import os
import re
import subprocess
import sys
import zipfile

TARGET = sys.argv[1]
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
TEST_ONLY = ("androidx.test.",)

aar_dir = os.path.join(TARGET, "aars")
ex_dir = os.path.join(TARGET, "aar-ex")
classes = os.path.join(TARGET, "classes")
test_classes = os.path.join(TARGET, "test-libs")
gen = os.path.join(TARGET, "generated-sources", "r")
for d in (ex_dir, classes, test_classes, gen):
    os.makedirs(d, exist_ok=True)


def extract_jar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            if name.startswith("META-INF/") or name.endswith("/") or name.endswith("module-info.class"):
                continue
            out = os.path.join(dest, name)
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, "wb") as f:
                f.write(z.read(name))


res_dirs = []
packages = []
androidx_values = []
support_attrs = set()
attr_def = re.compile(r'<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', re.S)

for aar in sorted(os.listdir(aar_dir)):
    if not aar.endswith(".aar"):
        continue
    name = aar[:-4]
    dest = os.path.join(ex_dir, name)
    with zipfile.ZipFile(os.path.join(aar_dir, aar)) as z:
        z.extractall(dest)
    target_classes = test_classes if any(t in name for t in TEST_ONLY) else classes
    jars = [os.path.join(dest, "classes.jar")]
    libs = os.path.join(dest, "libs")
    if os.path.isdir(libs):
        jars += [os.path.join(libs, j) for j in os.listdir(libs) if j.endswith(".jar")]
    for jar in jars:
        if os.path.exists(jar):
            extract_jar(jar, target_classes)
    if any(t in name for t in TEST_ONLY):
        continue
    manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
    packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    res = os.path.join(dest, "res")
    if os.path.isdir(res) and os.listdir(res):
        res_dirs.append(res)
        values = os.path.join(res, "values", "values.xml")
        if os.path.exists(values):
            text = open(values, encoding="utf-8").read()
            if "androidx" in manifest or "exoplayer" in name:
                androidx_values.append(values)
            else:
                support_attrs.update(m.group(1) for m in attr_def.finditer(text))

# aapt v1 refuses an attr defined in a support and an androidx library at once, even when
# equal: in the androidx copy a styleable's attr becomes a reference to the support one, and
# a top-level definition goes.
styleable = re.compile(r'<declare-styleable\b.*?</declare-styleable>', re.S)


def reduce_attrs(text, replacement):
    return attr_def.sub(lambda m: replacement(m.group(1)) if m.group(1) in support_attrs else m.group(0), text)


for values in androidx_values:
    text = open(values, encoding="utf-8").read()
    parts = []
    last = 0
    for block in styleable.finditer(text):
        parts.append(reduce_attrs(text[last:block.start()], lambda name: ""))
        parts.append(reduce_attrs(block.group(0), lambda name: '<attr name="%s"/>' % name))
        last = block.end()
    parts.append(reduce_attrs(text[last:], lambda name: ""))
    open(values, "w", encoding="utf-8").write("".join(parts))

app_res = os.path.join(ROOT, "src", "main", "res")
cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
       "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
       "-S", app_res]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-A", os.path.join(ROOT, "src", "main", "assets"),
        "-I", FRAMEWORK,
        "--extra-packages", ":".join(sorted(set(packages))),
        "-J", gen, "-F", os.path.join(TARGET, "resources.ap_")]
subprocess.run(cmd, check=True)
