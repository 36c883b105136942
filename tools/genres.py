#!/usr/bin/env python3
"""Resources for the Maven build (run by exec-maven-plugin in generate-sources, from the project root).

1. Unzips each AAR that copy-dependencies put in target/aars: classes.jar and libs/*.jar into target/classes
   (so Kotlin, javac and the tests see them), res/ into target/aar-res/<aar>/ made readable for aapt1.
2. aapt1 builds target/resources.ap_ and R.java for psycho.wids.naka (the app's res/ first, so it wins).
3. One R.java per library package from that AAR's R.txt, with the app's final values; javac compiles
   them all into target/classes.
4. Robolectric's com/android/tools/test_config.properties into target/test-classes.
Each step is skipped when its inputs have not changed.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.getcwd()
T = os.path.join(ROOT, 'target')
PKG = 'psycho.wids.naka'
MANIFEST = os.path.join(ROOT, 'src/main/AndroidManifest.xml')
RES = os.path.join(ROOT, 'src/main/res')
ASSETS = os.path.join(ROOT, 'src/main/assets')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
CLASSES, ARES, GEN, SYMS = (os.path.join(T, d) for d in ('classes', 'aar-res', 'generated-sources/r', 'r-txt'))
APK = os.path.join(T, 'resources.ap_')

# aapt1 reads framework-res of API 29: what the AARs (written for aapt2) use beyond that goes.
NEW_ATTRS = re.compile(r'android:(lStar|windowSplashScreen\w*|\w*[Ss]plashScreen\w*)\b')
NEW_DIR = re.compile(r'-v(\d+)$')


def newest(paths):
    m = 0
    for p in paths:
        for d, _, fs in os.walk(p) if os.path.isdir(p) else [(os.path.dirname(p), None, [os.path.basename(p)])]:
            if os.path.isdir(p):
                m = max(m, os.path.getmtime(d))  # a file deleted changes its folder
            for f in fs:
                fp = os.path.join(d, f)
                if os.path.exists(fp):
                    m = max(m, os.path.getmtime(fp))
    return m


def unpack_aars():
    aars = sorted(glob.glob(os.path.join(T, 'aars', '*.aar')))
    os.makedirs(CLASSES, exist_ok=True)
    libs = []
    for aar in aars:
        name = os.path.basename(aar)[:-4]
        stamp = os.path.join(CLASSES, '.aar-' + name)
        out = os.path.join(ARES, name)
        if not (os.path.exists(stamp) and os.path.getmtime(stamp) >= os.path.getmtime(aar) and os.path.isdir(out)):
            shutil.rmtree(out, ignore_errors=True)
            os.makedirs(out)
            with zipfile.ZipFile(aar) as z:
                for n in z.namelist():
                    if n.startswith('res/') or n in ('R.txt', 'AndroidManifest.xml'):
                        z.extract(n, out)
                    elif n == 'classes.jar' or (n.startswith('libs/') and n.endswith('.jar')):
                        jar = z.extract(n, os.path.join(T, 'aar-jars', name))
                        with zipfile.ZipFile(jar) as j:
                            for m in j.namelist():
                                if (m.endswith('.class') and not m.endswith('module-info.class')) or m.endswith('.kotlin_module'):
                                    j.extract(m, CLASSES)
            sanitise(os.path.join(out, 'res'))
            open(stamp, 'w').close()
        man = os.path.join(out, 'AndroidManifest.xml')
        pkg = re.search(r'package="([^"]+)"', open(man).read()).group(1) if os.path.exists(man) else None
        libs.append((name, out, pkg))
    return libs


def sanitise(res):
    if not os.path.isdir(res):
        return
    for d in os.listdir(res):
        m = NEW_DIR.search(d)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, d))
    macros = {}
    files = sorted(glob.glob(os.path.join(res, '*', '*.xml')))
    for f in files:
        for n, v in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f, encoding='utf-8').read()):
            macros[n] = v.strip()
    for f in files:
        s = open(f, encoding='utf-8').read()
        o = s
        for _ in range(5):
            s = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
        if os.path.basename(os.path.dirname(f)).startswith('values'):
            s = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', s)
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<id name="([^"]+)"\s*>\s*</id>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', s)
            s = re.sub(r'\s*<item name="android:[^"]*"[^>]*>\s*@android:color/system_[^<]*</item>', '', s)
            s = re.sub(r'\s*<item name="' + NEW_ATTRS.pattern + r'"[^>]*>[^<]*</item>', '', s)
            s = re.sub(r'<declare-styleable[^>]*>.*?</declare-styleable>', styleable, s, flags=re.S)
        else:
            s = s.replace('"@id/', '"@+id/')
            s = re.sub(r'\s' + NEW_ATTRS.pattern + r'="[^"]*"', '', s)
        if s != o:
            open(f, 'w', encoding='utf-8').write(s)


def styleable(m):
    seen = set()
    def attr(a):
        n = a.group(1)
        if n in seen or NEW_ATTRS.fullmatch(n):
            return ''
        seen.add(n)
        t = a.group(0)
        if n.startswith('android:'):
            t = re.sub(r'\s+format="[^"]*"', '', t)
        return t
    return re.sub(r'\s*<attr\b[^>]*?\bname="([^"]+)"[^>]*?(?:/>|>.*?</attr>)', attr, m.group(0), flags=re.S)


def run_aapt(libs, force):
    res_dirs = [os.path.join(o, 'res') for _, o, _ in libs if os.path.isdir(os.path.join(o, 'res'))]
    inputs = [MANIFEST, RES, ASSETS, __file__] + [os.path.join(CLASSES, '.aar-' + n) for n, _, _ in libs]
    rjava = os.path.join(GEN, *PKG.split('.'), 'R.java')
    if not force and os.path.exists(APK) and os.path.exists(rjava) and os.path.getmtime(APK) >= newest(inputs):
        return False
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(GEN)
    os.makedirs(SYMS, exist_ok=True)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-S', RES]
    for d in res_dirs:
        cmd += ['-S', d]
    if os.path.isdir(ASSETS):
        cmd += ['-A', ASSETS]
    cmd += ['-I', FRAMEWORK, '-J', GEN, '--custom-package', PKG, '--output-text-symbols', SYMS, '-F', APK + '.tmp']
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        errs = [l for l in (r.stderr + r.stdout).splitlines() if 'error' in l.lower() or 'ERROR' in l]
        sys.stderr.write('aapt failed:\n' + '\n'.join(errs[:60] or (r.stderr + r.stdout).splitlines()[-60:]) + '\n')
        sys.exit(1)
    os.replace(APK + '.tmp', APK)
    return True


def parse_rtxt(path):
    syms = {}
    for line in open(path):
        p = line.split(None, 3)
        if len(p) == 4:
            syms[(p[1], p[2])] = (p[0], p[3].strip())
    return syms


def library_r(libs):
    app = parse_rtxt(os.path.join(SYMS, 'R.txt'))
    by_pkg = {}
    for name, out, pkg in libs:
        rt = os.path.join(out, 'R.txt')
        if pkg and pkg != PKG and os.path.exists(rt) and os.path.getsize(rt):
            by_pkg.setdefault(pkg, {}).update(parse_rtxt(rt))
    missing = []
    for pkg, syms in sorted(by_pkg.items()):
        types = {}
        for (typ, name), (jt, val) in syms.items():
            if (typ, name) in app:
                jt, val = app[(typ, name)]
            else:
                missing.append(f'{pkg}:{typ}/{name}')
                if jt == 'int[]':
                    continue
                val = fallback(app, typ, name)
            types.setdefault(typ, []).append((jt, name, val))
        d = os.path.join(GEN, *pkg.split('.'))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, 'R.java'), 'w') as f:
            f.write(f'/* Generated by tools/genres.py from the AAR\'s R.txt with the app\'s values. */\npackage {pkg};\n\npublic final class R {{\n')
            for typ in sorted(types):
                f.write(f'  public static final class {typ} {{\n')
                for jt, name, val in sorted(types[typ], key=lambda x: x[1]):
                    f.write(f'    public static final {jt} {name} = {val};\n' if jt == 'int' else
                            f'    public static final int[] {name} = {val};\n')
                f.write('  }\n')
            f.write('}\n')
    with open(os.path.join(SYMS, 'missing.txt'), 'w') as f:
        f.write('\n'.join(missing) + '\n')


def fallback(app, typ, name):
    # a styleable index whose attr aapt1 could not keep (android:lStar, ...): point it at the same
    # styleable's own attr of that name when there is one, so the library's lookups stay in range
    if typ == 'styleable' and '_android_' in name:
        alt = name.replace('_android_', '_')
        if ('styleable', alt) in app:
            return app[('styleable', alt)][1]
    return '0'


def compile_r():
    # javac once per change of resources, straight into target/classes: Kotlin then reads R as classes
    # instead of parsing some MB of Java on every compile
    srcs = glob.glob(os.path.join(GEN, '**', 'R.java'), recursive=True)
    r = subprocess.run(['javac', '--release', '17', '-nowarn', '-encoding', 'UTF-8', '-d', CLASSES] + srcs,
                       capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write('javac of R failed:\n' + r.stderr[-3000:])
        sys.exit(1)


def test_config():
    d = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(d, exist_ok=True)
    with open(os.path.join(d, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={MANIFEST}\nandroid_resource_apk={APK}\nandroid_custom_package={PKG}\n')


if __name__ == '__main__':
    libs = unpack_aars()
    if run_aapt(libs, not os.path.exists(os.path.join(CLASSES, *PKG.split('.'), 'R.class'))):
        library_r(libs)
        compile_r()
    test_config()
