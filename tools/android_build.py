#!/usr/bin/env python3
"""Android steps of the Maven build (there is no Gradle here).

fetch: installs the aar build extension, lists the dependency tree, fetches every Android library
       (.aar) in it and writes its classes (classes.jar plus libs/*.jar) as the jar beside the .aar
       in the local repository, where Maven's classpath looks.
aapt TARGET OVERLAY: run by Maven before compiling. Debian's aapt builds R classes and the resource
       apk from src/main/res, the overlay and every library's res; writes Robolectric's
       test_config.properties and the PATH of the test device.
"""
import os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
# First-commit R classes with fixed ids: aapt must not write these packages.
KEEP_R = {"one.valdelin.sdk", "androidx.recyclerview"}


def mvn(*args, cwd=ROOT):
    subprocess.run(["mvn", "-q", "-B", *args], cwd=cwd, check=True)


def local_repo():
    out = subprocess.run(["mvn", "-q", "-B", "-Dstyle.color=never", "help:evaluate", "-Dexpression=settings.localRepository",
                          "-DforceStdout"], cwd="/tmp", check=True, capture_output=True, text=True)
    return re.sub(r"\x1b\[[0-9;]*m", "", out.stdout).strip()


def fetch():
    mvn("-f", "tools/aar-handler/pom.xml", "install")
    os.makedirs(os.path.join(ROOT, "target"), exist_ok=True)
    tree = os.path.join(ROOT, "target", "deptree.txt")
    mvn("dependency:tree", "-DoutputFile=" + tree)
    repo = local_repo()
    coords = set()
    for line in open(tree):
        m = re.search(r"([\w.\-]+):([\w.\-]+):(\w+):(?:([\w.\-]+):)?([\w.\-]+):(compile|runtime|provided|test|system)", line)
        if m:
            coords.add((m.group(1), m.group(2), m.group(4) or "", m.group(5), m.group(3)))
    aars = []
    for g, a, c, v, t in sorted(coords):
        pom = os.path.join(repo, *g.split("."), a, v, f"{a}-{v}.pom")
        if t == "aar" or os.path.exists(pom) and "<packaging>aar</packaging>" in open(pom, errors="replace").read():
            aars.append((g, a, c, v))
    # One Maven call without the extension fetches the .aar files themselves.
    fetch_dir = os.path.join(ROOT, "target", "aar-fetch")
    os.makedirs(fetch_dir, exist_ok=True)
    deps = "".join(f"<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>"
                   + (f"<classifier>{c}</classifier>" if c else "") + "<type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>"
                   "</exclusion></exclusions></dependency>"
                   for g, a, c, v in aars)
    with open(os.path.join(fetch_dir, "pom.xml"), "w") as f:
        f.write('<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>aar-fetch</artifactId>'
                f'<version>1</version><dependencies>{deps}</dependencies></project>')
    mvn("dependency:resolve", cwd=fetch_dir)
    for g, a, c, v in aars:
        base = os.path.join(repo, *g.split("."), a, v, f"{a}-{v}" + (f"-{c}" if c else ""))
        write_classes_jar(base + ".aar", base + ".jar")
    print(f"{len(aars)} Android libraries ready")


def write_classes_jar(aar, jar):
    seen = set()
    with zipfile.ZipFile(aar) as z, zipfile.ZipFile(jar + ".tmp", "w", zipfile.ZIP_DEFLATED) as out:
        inner = [n for n in z.namelist() if n == "classes.jar" or re.match(r"libs/[^/]+\.jar$", n)]
        for name in inner:
            with zipfile.ZipFile(z.open(name)) as part:
                for entry in part.infolist():
                    if entry.filename not in seen:
                        seen.add(entry.filename)
                        out.writestr(entry, part.read(entry))
    os.replace(jar + ".tmp", jar)


def extract_res(aar, dest):
    """Unpacks res and the manifest once, rewritten for Debian's (Android 10) aapt."""
    if os.path.isdir(dest):
        return
    tmp = dest + ".tmp"
    shutil.rmtree(tmp, ignore_errors=True)
    with zipfile.ZipFile(aar) as z:
        for n in z.namelist():
            if n == "AndroidManifest.xml" or n.startswith("res/"):
                z.extract(n, tmp)
    for d, _, files in os.walk(os.path.join(tmp, "res")):
        for f in files:
            if f.endswith(".xml"):
                p = os.path.join(d, f)
                s = open(p, encoding="utf-8").read()
                t = re.sub(r"<id name=", '<item type="id" name=', s)
                t = t.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
                t = re.sub(r'\s+android:lStar="[^"]*"', "", t)
                if t != s:
                    open(p, "w", encoding="utf-8").write(t)
    os.replace(tmp, dest)


def aapt(target, overlay):
    libs, packages = [], []
    for entry in open(os.path.join(target, "classpath.txt")).read().strip().split(os.pathsep):
        aar = entry[:-4] + ".aar"
        if not (entry.endswith(".jar") and os.path.exists(aar)):
            continue
        dest = os.path.join(target, "aars", os.path.basename(entry)[:-4])
        extract_res(aar, dest)
        package = re.search(r'package="([^"]+)"', open(os.path.join(dest, "AndroidManifest.xml")).read()).group(1)
        if os.path.isdir(os.path.join(dest, "res")):
            libs += ["-S", os.path.join(dest, "res")]
            if package not in KEEP_R:
                packages.append(package)
    gen = os.path.join(target, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(ROOT, "src", "main", "AndroidManifest.xml")
    apk = os.path.join(target, "resources.ap_")
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                    "-M", manifest, "-I", FRAMEWORK, "-S", overlay, "-S", os.path.join(ROOT, "src", "main", "res"),
                    *libs, "-J", gen, "-F", apk, "--extra-packages", ":".join(packages)], check=True)
    # React Native Firebase's Gradle build generates this from the app's firebase.json (none here).
    rnfb = os.path.join(gen, "io", "invertase", "firebase")
    os.makedirs(rnfb)
    with open(os.path.join(rnfb, "BuildConfig.java"), "w") as f:
        f.write('package io.invertase.firebase;\n\npublic final class BuildConfig {\n'
                '  public static final String FIREBASE_JSON_RAW = "{}";\n}\n')
    for keep in KEEP_R:
        shutil.rmtree(os.path.join(gen, *keep.split(".")), ignore_errors=True)
    config = os.path.join(target, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={manifest}\nandroid_resource_apk={apk}\nandroid_custom_package=com.nordario\n")
    # The device's PATH: which (and the grep that this machine's java launcher runs) are there, su is not.
    device_path = os.path.join(target, "device-path")
    os.makedirs(device_path, exist_ok=True)
    for tool in ("which", "grep"):
        link = os.path.join(device_path, tool)
        if not os.path.lexists(link):
            os.symlink(shutil.which(tool), link)


if __name__ == "__main__":
    if sys.argv[1] == "fetch":
        fetch()
    else:
        aapt(sys.argv[2], sys.argv[3])
