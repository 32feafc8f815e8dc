#!/usr/bin/env python3
"""Android steps of the Maven build (called by exec-maven-plugin in generate-sources).

1. Unpacks the classes of every AAR (target/aar/main, target/aar/test) into target/classes
   (test-only AARs into target/test-classes).
2. Runs Debian's aapt (v1) over src/main/res and every AAR's res, writes resources.ap_, the merged
   manifest, com.valraren.splay.R (target/generated-sources/aapt) and the R class of every AAR package
   (compiled into target/classes), and test_config.properties for Robolectric's binary resource mode.
   aapt v1 reads neither some newer resource syntax nor attributes newer than API 29: the AAR resources
   are fixed in copies (never src/main/res); what only lived in dropped parts is put back afterwards so
   that each AAR's R.txt symbols all exist.
Both steps skip themselves while their inputs are unchanged.
"""
import argparse, glob, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
ANDROID_NS = 'http://schemas.android.com/apk/res/android'
NAMESPACES = {'android': ANDROID_NS, 'app': 'http://schemas.android.com/apk/res-auto',
              'tools': 'http://schemas.android.com/tools', 'aapt': 'http://schemas.android.com/aapt',
              'xliff': 'urn:oasis:names:tc:xliff:document:1.2'}
for _p, _u in NAMESPACES.items():
    ET.register_namespace(_p, _u)
A = '{%s}' % ANDROID_NS


def log(msg):
    print('[android-build] ' + msg, flush=True)


def digest(parts):
    h = hashlib.sha256()
    for p in parts:
        h.update(str(p).encode() + b'\0')
    return h.hexdigest()


def tree_state(root):
    out = []
    for d, _, files in os.walk(root):
        for f in sorted(files):
            p = os.path.join(d, f)
            st = os.stat(p)
            out.append((os.path.relpath(p, root), st.st_size, st.st_mtime_ns))
    return sorted(out)


def read(path):
    with open(path, encoding='utf-8') as f:
        return f.read()


def write(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'w', encoding='utf-8') as f:
        f.write(text)


def stamp_ok(path, value):
    return os.path.exists(path) and read(path) == value


# ---------------------------------------------------------------- 1. AAR classes
def aar_lists(target):
    main = sorted(glob.glob(os.path.join(target, 'aar', 'main', '*.aar')))
    names = {os.path.basename(p) for p in main}
    test = sorted(p for p in glob.glob(os.path.join(target, 'aar', 'test', '*.aar'))
                  if os.path.basename(p) not in names)
    return main, test


def unpack_jar(data, out):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as z:
        for n in z.namelist():
            if n.endswith('/') or n.endswith('module-info.class') or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA|EC)$', n):
                continue
            p = os.path.join(out, n)
            os.makedirs(os.path.dirname(p), exist_ok=True)
            with open(p, 'wb') as f:
                f.write(z.read(n))


def unpack_classes(aars, out):
    state = digest([(os.path.basename(a), os.path.getsize(a)) for a in aars])
    mark = os.path.join(out, '.aar-classes')
    if stamp_ok(mark, state):
        return
    for a in aars:
        with zipfile.ZipFile(a) as z:
            for n in z.namelist():
                if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n):
                    unpack_jar(z.read(n), out)
    write(mark, state)
    log('unpacked the classes of %d AARs into %s' % (len(aars), out))


# ---------------------------------------------------------------- 2. resources
def framework_public():
    """type -> set of public names in the framework (API 29)."""
    out = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    pub = {}
    for m in re.finditer(r'spec resource 0x[0-9a-f]+ android:(\w+)/([\w.]+): flags=0x40000000', out):
        pub.setdefault(m.group(1), set()).add(m.group(2))
    return pub


def parse_rtxt(path):
    """[(type, name, value)]; value is an int or a list of ints (int[] styleable)."""
    out = []
    if not os.path.exists(path):
        return out
    for line in read(path).splitlines():
        m = re.match(r'int\[\] (\w+) (\w+) \{(.*)\}', line)
        if m:
            ids = [int(x, 16) for x in re.findall(r'0x[0-9a-fA-F]+', m.group(3))]
            out.append((m.group(1), m.group(2), ids))
            continue
        m = re.match(r'int (\w+) (\w+) (0x[0-9a-fA-F]+|\d+)', line)
        if m:
            out.append((m.group(1), m.group(2), int(m.group(3), 0)))
    return out


VERSION_DIR = re.compile(r'-v(\d+)$')


class AarRes:
    """Copies an AAR's res with the fixes aapt v1 needs."""

    def __init__(self, pub, macros):
        self.pub = pub
        self.attrs = pub.get('attr', set())
        self.macros = macros

    def fix_text(self, s):
        if s and '@macro/' in s:
            for _ in range(5):
                s = re.sub(r'@macro/([\w.]+)', lambda m: self.macros.get(m.group(1), m.group(0)), s)
        return s

    def unknown_android_ref(self, s):
        if not s:
            return False
        for m in re.finditer(r'[@?](?:\*)?android:(?:(\w+)/)?([\w.]+)', s):
            kind = m.group(1) or 'attr'
            if m.group(2) not in self.pub.get(kind, set()):
                return True
        return False

    def fix_values(self, src, dst):
        try:
            tree = ET.parse(src)
        except ET.ParseError as e:
            log('skipping unreadable %s: %s' % (src, e))
            return
        root = tree.getroot()
        for el in list(root):
            if el.tag == 'macro':
                root.remove(el)
                continue
            if el.tag == 'id':
                el.tag = 'item'
                el.set('type', 'id')
            if el.tag == 'dimen' and (el.text or '').strip().endswith('%'):
                el.tag = 'item'
                el.set('type', 'dimen')
                el.set('format', 'fraction')
            if el.tag == 'declare-styleable':
                seen = set()
                for at in list(el):
                    if at.tag != 'attr':
                        continue
                    n = at.get('name', '')
                    if n in seen:
                        el.remove(at)
                        continue
                    seen.add(n)
                    if n.startswith('android:'):
                        if n[8:] not in self.attrs:
                            el.remove(at)   # put back in the R classes, from the AAR's R.txt
                        else:
                            at.attrib.pop('format', None)
                            for c in list(at):
                                at.remove(c)
            if el.tag == 'style':
                for it in list(el):
                    n = it.get('name', '')
                    if (n.startswith('android:') and n[8:] not in self.attrs) or self.unknown_android_ref(it.text):
                        el.remove(it)
            elif self.unknown_android_ref(el.text) and el.tag != 'declare-styleable':
                root.remove(el)
                continue
            for x in el.iter():
                x.text = self.fix_text(x.text)
                for k, v in list(x.attrib.items()):
                    x.set(k, self.fix_text(v))
        os.makedirs(os.path.dirname(dst), exist_ok=True)
        tree.write(dst, encoding='utf-8', xml_declaration=True)

    def fix_xml(self, src, dst):
        s = read(src)
        s = s.replace('"@id/', '"@+id/')

        def attr(m):
            n = m.group(1)
            return '' if n not in self.attrs else m.group(0)
        s = re.sub(r'\s+android:([\w]+)\s*=\s*"[^"]*"', attr, s)
        s = re.sub(r'(\s[\w:]+\s*=\s*")([^"]*)(")',
                   lambda m: m.group(0) if not self.unknown_android_ref(m.group(2)) else '', s)
        s = self.fix_text(s)
        write(dst, s)

    def copy(self, res, out):
        for d in sorted(os.listdir(res)):
            m = VERSION_DIR.search(d)
            if m and int(m.group(1)) >= 30:
                continue
            for f in sorted(os.listdir(os.path.join(res, d))):
                src, dst = os.path.join(res, d, f), os.path.join(out, d, f)
                if d == 'values' or d.startswith('values-'):
                    if f.endswith('.xml'):
                        self.fix_values(src, dst)
                elif f.endswith('.xml'):
                    self.fix_xml(src, dst)
                else:
                    os.makedirs(os.path.dirname(dst), exist_ok=True)
                    shutil.copy2(src, dst)


def collect_macros(res_dirs):
    macros = {}
    for res in res_dirs:
        for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
            s = read(f)
            if '<macro' in s:
                for el in ET.fromstring(s.encode()).iter('macro'):
                    macros[el.get('name')] = (el.text or '').strip()
    return macros


def merged_manifest(base, package, aar_dirs, out):
    s = read(os.path.join(base, 'src', 'main', 'AndroidManifest.xml'))
    s = s.replace('${applicationId}', package)
    # Firebase finds its components through ComponentDiscoveryService meta-data that each library manifest
    # declares: with no manifest merger, they are gathered here into one service element.
    metas = []
    for d in aar_dirs:
        p = os.path.join(d, 'AndroidManifest.xml')
        if not os.path.exists(p):
            continue
        for sv in ET.parse(p).getroot().iter('service'):
            if sv.get(A + 'name') == 'com.google.firebase.components.ComponentDiscoveryService':
                for md in sv.iter('meta-data'):
                    n = md.get(A + 'name')
                    if n not in [m[0] for m in metas]:
                        metas.append((n, md.get(A + 'value')))
    if metas and 'ComponentDiscoveryService' not in s:
        lines = ['        <service android:name="com.google.firebase.components.ComponentDiscoveryService"',
                 '            android:directBootAware="true" android:exported="false">']
        lines += ['            <meta-data android:name="%s" android:value="%s" />' % m for m in sorted(metas)]
        lines += ['        </service>', '']
        i = s.rfind('\n', 0, s.rindex('</application>')) + 1
        s = s[:i] + '\n'.join(lines) + s[i:]
    write(out, s)


PLACEHOLDER_VALUES = {
    'color': '<color name="%s">#00000000</color>', 'drawable': '<drawable name="%s">#00000000</drawable>',
    'dimen': '<dimen name="%s">0dp</dimen>', 'string': '<string name="%s"></string>',
    'bool': '<bool name="%s">false</bool>', 'integer': '<integer name="%s">0</integer>',
    'id': '<item type="id" name="%s"/>', 'style': '<style name="%s" parent=""/>',
    'attr': '<attr name="%s" format="reference"/>', 'array': '<array name="%s"/>',
    'plurals': '<plurals name="%s"><item quantity="other"></item></plurals>',
    'fraction': '<item type="fraction" name="%s" format="fraction">0%%</item>',
    'styleable': '<declare-styleable name="%s"/>', 'mipmap': '<item type="mipmap" name="%s">#00000000</item>',
}
PLACEHOLDER_FILES = {
    'layout': '<View xmlns:android="%s" android:layout_width="0dp" android:layout_height="0dp"/>' % ANDROID_NS,
    'anim': '<set xmlns:android="%s"/>' % ANDROID_NS, 'animator': '<set xmlns:android="%s"/>' % ANDROID_NS,
    'interpolator': '<linearInterpolator xmlns:android="%s"/>' % ANDROID_NS,
    'transition': '<transitionSet xmlns:android="%s"/>' % ANDROID_NS,
    'xml': '<placeholder/>', 'menu': '<menu xmlns:android="%s"/>' % ANDROID_NS, 'raw': '',
}


def placeholders(missing, out):
    shutil.rmtree(out, ignore_errors=True)
    values = []
    for t, n in sorted(missing):
        if t in PLACEHOLDER_VALUES:
            values.append('    ' + PLACEHOLDER_VALUES[t] % n)
        elif t in PLACEHOLDER_FILES:
            write(os.path.join(out, t, n + ('.txt' if t == 'raw' else '.xml')), PLACEHOLDER_FILES[t] + '\n')
        else:
            log('no placeholder for %s/%s' % (t, n))
    write(os.path.join(out, 'values', 'placeholders.xml'),
          '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(values) + '\n</resources>\n')


def table(entries):
    """R.txt entries -> {type: {name: value}}, with styleables as {name: (ids, {child: index})}."""
    t = {}
    for typ, name, val in entries:
        t.setdefault(typ, {})[name] = val
    return t


def styleables(entries):
    """styleable -> {child name: attr id}; in R.txt each array comes right before its children."""
    res, arrays, cur = {}, {}, None
    for typ, n, v in entries:
        if typ != 'styleable':
            continue
        if isinstance(v, list):
            cur, arrays[n], res[n] = n, v, {}
        elif cur is not None and n.startswith(cur + '_') and v < len(arrays[cur]):
            res[cur][n] = arrays[cur][v]
    return res


def java_r(package, symbols, styles):
    lines = ['/* Generated by tools/android-build.py from the aapt symbols. Do not edit. */',
             'package %s;' % package, '', 'public final class R {']
    for typ in sorted(set(list(symbols) + (['styleable'] if styles else []))):
        lines.append('    public static final class %s {' % typ)
        if typ == 'styleable':
            for s in sorted(styles):
                children = sorted(styles[s].items(), key=lambda kv: (kv[1], kv[0]))
                ids = sorted(set(i for _, i in children))
                lines.append('        public static final int[] %s = { %s };' % (s, ', '.join('0x%08x' % i for i in ids)))
                for c, i in children:
                    lines.append('        public static final int %s = %d;' % (c, ids.index(i)))
        else:
            for n, v in sorted(symbols[typ].items()):
                lines.append('        public static final int %s = 0x%08x;' % (n, v))
        lines.append('    }')
    lines.append('}')
    return '\n'.join(lines) + '\n'


def aapt(cmd):
    r = subprocess.run(cmd, capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stderr[-20000:])
        log('aapt failed (exit %d): %s' % (r.returncode, ' '.join(cmd[:3])))
        sys.exit(1)


def resources(base, target, package, main_aars):
    res = os.path.join(base, 'src', 'main', 'res')
    assets = os.path.join(base, 'src', 'main', 'assets')
    manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
    work = os.path.join(target, 'aapt')
    gen = os.path.join(target, 'generated-sources', 'aapt')
    state = digest([read(__file__), package, read(manifest) if os.path.exists(manifest) else '',
                    tree_state(res) if os.path.isdir(res) else '', tree_state(assets) if os.path.isdir(assets) else '',
                    [(os.path.basename(a), os.path.getsize(a)) for a in main_aars]])
    stamp = os.path.join(work, 'inputs.sha256')
    main_r = os.path.join(gen, *package.split('.'), 'R.java')
    if stamp_ok(stamp, state) and os.path.exists(main_r) and os.path.exists(os.path.join(work, 'resources.ap_')) \
            and os.path.exists(os.path.join(target, 'classes', '.aar-r')):
        log('resources unchanged; aapt skipped')
        return
    if os.path.exists(stamp):
        os.remove(stamp)

    # the AARs, unzipped
    xdir = os.path.join(work, 'aar')
    shutil.rmtree(work, ignore_errors=True)
    aar_dirs = []
    for a in main_aars:
        d = os.path.join(xdir, os.path.basename(a)[:-4])
        with zipfile.ZipFile(a) as z:
            for n in z.namelist():
                if n == 'AndroidManifest.xml' or n == 'R.txt' or n.startswith('res/'):
                    z.extract(n, d)
        aar_dirs.append(d)

    # fixed copies of their resources
    pub = framework_public()
    fixer = AarRes(pub, collect_macros([os.path.join(d, 'res') for d in aar_dirs]))
    res_dirs, packages = [], []
    for d in aar_dirs:
        if os.path.isdir(os.path.join(d, 'res')):
            out = os.path.join(work, 'res', os.path.basename(d))
            fixer.copy(os.path.join(d, 'res'), out)
            if os.path.isdir(out):
                res_dirs.append(out)
        rt = os.path.join(d, 'R.txt')
        if os.path.exists(rt) and os.path.getsize(rt) > 0:
            p = ET.parse(os.path.join(d, 'AndroidManifest.xml')).getroot().get('package')
            if p and p not in packages and p != package:
                packages.append(p)

    merged = os.path.join(work, 'AndroidManifest.xml')
    merged_manifest(base, package, aar_dirs, merged)

    def run(extra_res, gen_dir):
        cmd = ['aapt', 'package', '-f', '-m', '-J', gen_dir, '-M', merged, '-I', FRAMEWORK,
               '--auto-add-overlay', '--no-version-vectors', '--no-crunch', '--output-text-symbols', gen_dir]
        for r in ([res] if os.path.isdir(res) else []) + res_dirs + extra_res:
            cmd += ['-S', r]
        if os.path.isdir(assets):
            cmd += ['-A', assets]
        cmd += ['-F', os.path.join(work, 'resources.ap_')]
        os.makedirs(gen_dir, exist_ok=True)
        aapt(cmd)
        return parse_rtxt(os.path.join(gen_dir, 'R.txt'))

    first = run([], os.path.join(work, 'gen1'))

    # every symbol of each AAR's R.txt must exist: a second pass adds placeholders for those that only
    # lived in the dropped parts
    have = {(t, n) for t, n, _ in first}
    aar_syms = {d: parse_rtxt(os.path.join(d, 'R.txt')) for d in aar_dirs}
    missing = set()
    for entries in aar_syms.values():
        for t, n, v in entries:
            if t != 'styleable' and (t, n) not in have:
                missing.add((t, n))
            if t == 'styleable' and isinstance(v, list) and (t, n) not in have:
                missing.add((t, n))
    final = first
    if missing:
        log('%d AAR symbols only lived in dropped resources: placeholders added' % len(missing))
        ph = os.path.join(work, 'res', 'zz-placeholders')
        placeholders(missing, ph)
        final = run([ph], os.path.join(work, 'gen2'))

    # the R classes: styleable entries dropped for aapt (android attrs newer than API 29) come back with
    # their framework ids, kept sorted
    sym = table(final)
    sym.pop('styleable', None)
    mine = styleables(final)
    ours_attr = sym.get('attr', {})
    for entries in aar_syms.values():
        for s, children in styleables(entries).items():
            if s not in mine:
                continue
            for c, i in children.items():
                if c in mine[s]:
                    continue
                if (i >> 24) == 0x01:
                    mine[s][c] = i
                else:
                    a = c[len(s) + 1:]
                    if a in ours_attr:
                        mine[s][c] = ours_attr[a]
    write(main_r, java_r(package, sym, mine))

    rsrc = os.path.join(work, 'lib-r')
    by_package = {}
    for d in aar_dirs:
        if aar_syms[d]:
            p = ET.parse(os.path.join(d, 'AndroidManifest.xml')).getroot().get('package')
            if p in packages:
                by_package.setdefault(p, []).extend(aar_syms[d])
    files = []
    for p, entries in sorted(by_package.items()):
        lib = {}
        for t, n, v in entries:
            if t != 'styleable' and n in sym.get(t, {}):
                lib.setdefault(t, {})[n] = sym[t][n]
        lst = {s: mine[s] for t, s, v in entries if t == 'styleable' and isinstance(v, list) and s in mine}
        f = os.path.join(rsrc, *p.split('.'), 'R.java')
        write(f, java_r(p, lib, lst))
        files.append(f)
    # the library R classes are compiled here, once, rather than on every compile
    classes = os.path.join(target, 'classes')
    os.makedirs(classes, exist_ok=True)
    r = subprocess.run(['javac', '-nowarn', '-encoding', 'UTF-8', '--release', '8', '-d', classes] + files,
                       capture_output=True, text=True)
    if r.returncode != 0:
        sys.stderr.write(r.stderr[-5000:])
        sys.exit(1)
    write(os.path.join(classes, '.aar-r'), state)
    write(stamp, state)
    log('aapt: %d resource dirs, %d library R classes, R for %s' % (len(res_dirs) + 1, len(files), package))


def test_config(base, target, package):
    work = os.path.join(target, 'aapt')
    assets = os.path.join(base, 'src', 'main', 'assets')
    if not os.path.isdir(assets):
        assets = os.path.join(work, 'no-assets')
        os.makedirs(assets, exist_ok=True)
    write(os.path.join(target, 'test-classes', 'com', 'android', 'tools', 'test_config.properties'),
          'android_merged_manifest=%s\nandroid_merged_assets=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n'
          % (os.path.join(work, 'AndroidManifest.xml'), assets, os.path.join(work, 'resources.ap_'), package))


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument('--basedir', required=True)
    ap.add_argument('--target', required=True)
    ap.add_argument('--package', required=True)
    a = ap.parse_args()
    main_aars, test_aars = aar_lists(a.target)
    unpack_classes(main_aars, os.path.join(a.target, 'classes'))
    unpack_classes(test_aars, os.path.join(a.target, 'test-classes'))
    resources(a.basedir, a.target, a.package, main_aars)
    test_config(a.basedir, a.target, a.package)


if __name__ == '__main__':
    main()
