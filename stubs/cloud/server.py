#!/usr/bin/env python3
# Stand-in for the cloud REST server that RetrofitUtils names (https://devices.example:9101/api/
# and /debug/; avatar files from http://files.example:9101/api/). One port serves both: a
# connection that opens with a TLS handshake is served over HTTPS with --cert and --key (made by
# stubs/weather/cert.sh), any other as plain HTTP. It is not that server: it keeps
# what the app sends in memory, answers every endpoint the app calls in the envelope that
# RetrofitCallBack reads ({"code":0,"message":"...","result":...}; a non-zero code is an error the
# app shows, -9 means the token is no longer valid), commands no other machine (host commands are
# only logged), and listens on 127.0.0.1 only. Fixed data (products, areas, cities, icons, brands,
# app version, the seeded account) comes from data.json beside this file. Standard library only.
#
# A device control is answered as the host would after it: each function's new state is published
# to the MQTT broker (--mqtt, default 127.0.0.1:1883) on FMQ/<projectCode>/<deviceSn>/UPLOAD/2002.
#
# Start: python3 stubs/cloud/server.py [--port 9101] [--log FILE] [--data FILE] [--lifetime SEC]
# [--cert FILE] [--key FILE]. A request's log line ends in " tls" when it came over HTTPS.
# A captcha is written to the log as one line "captcha <mobile> <code>", as from a text message.
# Tests only: POST /api/admin/version {"versionCode":2,...} (with a token) makes app/version serve
# that account a newer version.
import argparse, copy, datetime, json, math, mimetypes, os, random, re, secrets, signal, struct
import socket, ssl, sys, threading, time, traceback, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
CAPTCHA_TTL = 300          # seconds a captcha stays valid
MAX_BODY = 16 << 20        # largest request body accepted
MAX_CHUNKS = 4096          # bound on chunked-body reading

class ApiError(Exception):
    def __init__(self, code, message):
        super().__init__(message)
        self.code, self.message = code, message

def fail(message, code=1):
    raise ApiError(code, message)

LOG = sys.stderr
LOG_LOCK = threading.Lock()

def log(line):
    with LOG_LOCK:
        LOG.write(line + "\n")
        LOG.flush()

# ---------------------------------------------------------------- response shapes (api/response)
# Each shape lists a bean's fields with the value sent when the store has none; a None default
# marks a field the bean declares nullable.
SHAPES = {
    "room": dict(roomId=0, homeId=0, node=0, parentNode=0, name="", imageIcon=None, type=0,
                 parentName=None, sortIndex=0, flag=0),
    "device": dict(deviceId=0, homeId=0, roomId=0, roomName="", productId=0, typeId=0, st=0,
                   deviceName="", imageIcon=None, imageIcon2=None, si=0, brand=0, addr=0, channel=0,
                   otherConfig=None, deviceType=0, gatewayId=None, configJson=None, sortIndex=0,
                   state=0, hide=0, flag=0),
    "homeBean": dict(homeId=0, homeNo="", deviceSn="", province="", city="", area="",
                     latitude=0.0, longitude=0.0),
    "homeInfo": dict(homeId=0, name="", deviceSn="", city="", longitude=0.0, latitude=0.0,
                     address="", deviceCount=0, role=0, checked=False, storeys=False),
    "member": dict(memberId=0, homeId=0, userId=0, username="", mobile="", header="", role=2,
                   tag="", roomJson="", authTime="", invalidTime=""),
    "security": dict(id=0, homeId=0, roomId=0, roomName="", modelName="", imageIcon="",
                     imageIcon2="", deviceType=0, address=0, channel=0, areaType=0, stateType=0,
                     alarmType=0, delayTime=0, taskJson=None, taskCmd=None, defence=0, state=0),
    "gateway": dict(id=0, homeId=0, roomId=0, roomName="", gatewayName="", type=0, addr=0,
                    channel=0, state=0),
    "panel": dict(id=0, homeId=0, roomId=0, roomName="", panelName="", type=0, addr=0,
                  supportSense=False, state=0),
    "keycfg": dict(homeId=0, panelId=0, keyIndex=0, keyName=None, type=0, typeName="",
                   configType=0, deviceJson=None, deviceCmd=None, task1Json=None, task2Json=None,
                   task1Cmd=None, task2Cmd=None),
    "scene": dict(addr=0, channel=0, homeId=0, roomId=0, sceneId=0, star=False, type=0,
                  roomPath="", sceneName="", sceneIcon="", timerData=[], deviceData=[]),
    "smart": dict(homeId=0, roomId=0, channel=0, roomPath="", sceneId=0, sceneName="", addr=0,
                  state=0, sceneIcon="", taskJson="", taskCmd="", sceneJson="", sceneCmd=""),
    "auto": dict(autoId=0, autoName="", homeId=0, roomId=0, roomPath="", autoIcon="", star=False,
                 logic=0, effectTime={"type": 0, "start": "00:00", "end": "23:59",
                                      "loops": "1111111"},
                 conditionData=[], sceneSet=[], sceneData=[], deviceData=[]),
    "cond": dict(conditionId=0, deviceId=0, deviceName="", productId=0, fn=0, roomPath="",
                 param="", cond="", type="", fv="", value="", display=""),
    "timer": dict(time="00:00", type=0, repeat=False, loops="0000000", desc="", open=True),
    "habit": dict(homeId=0, habitName="", maxValue=0, minValue=0),
    "user": dict(header=None, intro=None, nickname="", mobile=""),
    "param": dict(id=0, name="", fn=0, type="value", minValue=0, maxValue=100, set=False,
                  valueSet=0, stepValue=1, enumSet=None, enums=None),
}
# Primary key of each stored table.
KEYS = dict(account="id", home="homeId", room="roomId", device="deviceId", member="memberId",
            security="id", gateway="id", panel="id", keycfg="id", scene="sceneId",
            smart="sceneId", auto="autoId", devTimer="sceneId")
LABEL = dict(home="房屋", room="房间", device="设备", member="成员", security="安防设备",
             gateway="网关", panel="面板", keycfg="面板按键", scene="场景", smart="智能场景",
             auto="自动化", devTimer="定时")

def shape(kind, rec):
    out = {}
    for k, d in SHAPES[kind].items():
        v = rec.get(k)
        out[k] = copy.deepcopy(d) if v is None else v
    return out

# ---------------------------------------------------------------- body helpers
def num(v, default=0):
    if isinstance(v, bool):
        return int(v)
    if isinstance(v, (int, float)):
        return int(v)
    if isinstance(v, str) and re.fullmatch(r"\s*-?\d+(\.0+)?\s*", v):
        return int(float(v))
    return default

def flt(v, default=0.0):
    try:
        return float(v)
    except (TypeError, ValueError):
        return default

def text(d, k):
    v = d.get(k) if isinstance(d, dict) else None
    return "" if v is None else str(v)

def truthy(v):
    return v is True or str(v).strip().lower() in ("1", "true", "yes")

def id_list(v):
    return [num(x) for x in v] if isinstance(v, list) else []

def iso(dt):
    return dt.astimezone(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")

def as_iso(v, fallback):
    """A date the app sent ('yyyy-MM-dd[ HH:mm[:ss]]' or ISO) as ISO-8601 for a default Gson."""
    try:
        return iso(datetime.datetime.fromisoformat(str(v).strip().replace("Z", "+00:00")))
    except ValueError:
        return iso(fallback)

def dumps(obj):
    return json.dumps(obj, ensure_ascii=False, separators=(",", ":"))

def png(seed, size=48):
    """A small solid-colour PNG, the placeholder served for the catalogue's icon URLs."""
    c = zlib.crc32(seed.encode())
    rgb = bytes((((c >> 16) & 0x7F) + 96, ((c >> 8) & 0x7F) + 96, (c & 0x7F) + 96))
    raw = b"".join(b"\x00" + rgb * size for _ in range(size))

    def chunk(t, d):
        return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xFFFFFFFF)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))

def multipart(body, ctype):
    """{name: (filename, content type, bytes)} from a multipart/form-data body."""
    m = re.search(r'boundary="?([^";]+)"?', ctype or "")
    out = {}
    if not m:
        return out
    for part in body.split(b"--" + m.group(1).encode())[1:]:
        if part.startswith(b"--"):
            break
        head, _, data = part.partition(b"\r\n\r\n")
        if data.endswith(b"\r\n"):
            data = data[:-2]
        h = head.decode("utf-8", "replace")
        name, fname = re.search(r'name="([^"]*)"', h), re.search(r'filename="([^"]*)"', h)
        ct = re.search(r"(?im)^content-type:\s*(\S+)", h)
        if name:
            out[name.group(1)] = (fname.group(1) if fname else None,
                                  ct.group(1) if ct else "application/octet-stream", data)
    return out

def sun_times(lat, lon, day=None):
    """Approximate sunrise and sunset (China Standard Time, HH:mm) for a place."""
    n = (day or datetime.date.today()).timetuple().tm_yday
    decl = math.radians(23.44 * math.sin(math.radians(360.0 / 365 * (n - 81))))
    x = max(-1.0, min(1.0, -math.tan(math.radians(lat)) * math.tan(decl)))
    half = math.degrees(math.acos(x)) / 15.0
    noon = 12.0 + (120.0 - lon) / 15.0

    def hm(h):
        return "%02d:%02d" % divmod(int(round(h * 60)) % 1440, 60)
    return {"sunRise": hm(noon - half), "sunSet": hm(noon + half)}

# ---------------------------------------------------------------- the in-memory store
class Store:
    def __init__(self, data):
        self.data = data
        self.lock = threading.Lock()
        self.seq = 100
        self.t = {k: {} for k in KEYS}
        self.tokens = {}        # token -> account id
        self.captchas = {}      # mobile -> (code, expiry, type)
        self.files = {}         # path under /api/ -> (content type, bytes)
        self.habits = {}        # (homeId, habitName) -> HabitRange
        self.ports = {}         # homeId -> HomePortConfig
        self.states = {}        # (deviceSn, st, si, fn) -> fv, from the control calls
        for a in data.get("accounts", []):
            a = dict(a)
            a["id"] = num(a.get("id")) or self.nid()
            self.seq = max(self.seq, a["id"])
            self.t["account"][a["id"]] = a

    def nid(self):
        self.seq += 1
        return self.seq

    def put(self, kind, rec, rid=0, replace=False):
        """Stores rec under rid when that is a positive id that is free (or replace is set),
        else under a new id."""
        key = KEYS[kind]
        if rid <= 0 or (rid in self.t[kind] and not replace):
            rid = self.nid()
        self.seq = max(self.seq, rid)
        rec[key] = rid
        self.t[kind][rid] = rec
        return rec

    def where(self, kind, **kw):
        return [r for r in self.t[kind].values() if all(r.get(k) == v for k, v in kw.items())]

    def drop(self, kind, **kw):
        for r in self.where(kind, **kw):
            self.t[kind].pop(r[KEYS[kind]], None)

    def by_mobile(self, mobile):
        return next((a for a in self.t["account"].values() if a.get("mobile") == mobile), None)

    def new_account(self, mobile):
        return self.put("account", dict(mobile=mobile, password=None, nickname="用户" + mobile[-4:],
                                        header=None, intro=None))

    def issue(self, acct):
        tok = secrets.token_hex(16)
        self.tokens[tok] = acct["id"]
        return tok

    def check_captcha(self, mobile, code):
        if not str(code or "").strip():
            fail("请输入验证码")
        ent = self.captchas.get(mobile)
        if not ent or ent[1] < time.time() or ent[0] != str(code).strip():
            fail("验证码错误或已过期", 2)
        del self.captchas[mobile]

    def delete_home(self, hid):
        for kind in ("room", "device", "member", "security", "gateway", "panel", "keycfg",
                     "scene", "smart", "auto", "devTimer"):
            self.drop(kind, homeId=hid)
        self.t["home"].pop(hid, None)
        self.ports.pop(hid, None)
        for k in [k for k in self.habits if k[0] == hid]:
            del self.habits[k]

    def host(self, what, payload):
        """A command the real server would pass to the home's host: only logged here."""
        log("host %s %s" % (what, dumps(payload)))

S = None  # the Store, set in main()

# ---------------------------------------------------------------- request context and access
class Ctx:
    def __init__(self, prefix, path, method, body, files, acct, token):
        self.prefix, self.path, self.method = prefix, path, method
        self.body, self.files, self.acct, self.token = body, files, acct, token
        self.d = body if isinstance(body, dict) else {}

    def bid(self):
        """A bare Long body (HomeApi, DebugApi, ... send ids as a plain JSON number)."""
        b = self.body
        if isinstance(b, dict):
            b = next((v for v in b.values() if isinstance(v, (int, float))), 0)
        return num(b)

def can(acct, h):
    return h.get("ownerId") == acct["id"] or any(
        m.get("userId") == acct["id"] or m.get("mobile") == acct.get("mobile")
        for m in S.where("member", homeId=h["homeId"]))

def home(c, hid):
    h = S.t["home"].get(num(hid))
    if not h or not can(c.acct, h):
        fail("房屋不存在或无权访问")
    return h

def obj(c, kind, oid):
    r = S.t[kind].get(num(oid))
    if not r:
        fail(LABEL[kind] + "不存在")
    home(c, r.get("homeId"))
    return r

def homes_of(acct):
    return sorted((h for h in S.t["home"].values() if can(acct, h)), key=lambda h: h["homeId"])

def room_name(rid):
    r = S.t["room"].get(num(rid))
    return r["name"] if r else ""

# UpdateParam{id, param, text}: param names a field of the bean (converted by the type of the
# shape's default) or one of these aliases; "room" also sets the room name, an automation's
# "scene" is the JSON list of its scene ids.
ALIAS = {"home": {"name": "homeNo", "homeName": "homeNo"},
         "room": {"roomName": "name", "icon": "imageIcon"},
         "device": {"name": "deviceName", "icon": "imageIcon", "icon2": "imageIcon2"},
         "panel": {"name": "panelName"}, "scene": {"name": "sceneName", "icon": "sceneIcon"},
         "smart": {"name": "sceneName", "icon": "sceneIcon", "task": "taskJson"},
         "auto": {"name": "autoName", "icon": "autoIcon"}}

def update_param(c, kind):
    rec = obj(c, kind, c.d.get("id"))
    param, val = text(c.d, "param"), text(c.d, "text")
    field = ALIAS[kind].get(param, param)
    fields = dict(SHAPES["homeBean" if kind == "home" else kind], address="", star=False, open=True)
    if param == "room":
        rec["roomId"] = num(val)
        rec["roomPath" if kind in ("scene", "smart", "auto") else "roomName"] = room_name(val)
    elif kind == "smart" and param == "task":   # the scene's whole task (SceneTaskParcelize) as JSON
        try:
            task = json.loads(val or "{}")
        except ValueError:
            fail("参数值格式错误")
        rec.update({k: text(task, k) for k in ("taskJson", "taskCmd", "sceneJson", "sceneCmd")})
    elif kind == "auto" and param == "scene":
        try:
            set_scenes(rec, json.loads(val or "[]"))
        except ValueError:
            fail("参数值格式错误")
    elif field in fields and field not in (KEYS[kind], "homeId", "id"):
        d = fields[field]
        rec[field] = truthy(val) if isinstance(d, bool) else num(val) if isinstance(d, int) else \
            flt(val) if isinstance(d, float) else val
    else:
        fail("不支持修改的参数: " + param)
    if kind == "home":
        rec["name"] = rec["homeNo"]
    return rec

def set_scenes(auto, ids):
    auto["sceneSet"] = sorted(set(id_list(ids)))
    auto["sceneData"] = [{"sceneId": i, "sceneName": S.t["scene"][i]["sceneName"]}
                         for i in auto["sceneSet"] if i in S.t["scene"]]

# ---------------------------------------------------------------- routing table
ROUTES = {}   # path -> (needs token, handler)

def ep(*paths, auth=True):
    def deco(fn):
        for p in paths:
            ROUTES[p] = (auth, fn)
        return fn
    return deco

def user_out(a):
    return shape("user", a)

def login_resp(a, tok):
    return {"pass": bool(a.get("password")), "token": tok}

def mobile_ok(m):
    if not re.fullmatch(r"1\d{10}", m):
        fail("手机号格式不正确")
    return m

# ---- accounts (HttpService user/*, DebugApi engineer/*)
@ep("user/captcha", "engineer/captcha", auth=False)
def captcha(c):
    m = mobile_ok(text(c.d, "mobile").strip())
    code = "%06d" % random.randrange(1000000)
    S.captchas[m] = (code, time.time() + CAPTCHA_TTL, text(c.d, "type"))
    log("captcha %s %s" % (m, code))
    return None, "验证码已发送"

@ep("engineer/login", "user/login", auth=False)
def login(c):
    a = S.by_mobile(text(c.d, "mobile").strip())
    if not a:
        fail("账号不存在")
    if not a.get("password"):
        fail("该账号未设置密码，请使用验证码登录")
    if a["password"] != text(c.d, "password"):
        fail("密码错误", 2)
    return login_resp(a, S.issue(a)), "登录成功"

@ep("engineer/login-captcha", "user/login-captcha", auth=False)
def login_captcha(c):
    m = mobile_ok(text(c.d, "mobile").strip())
    S.check_captcha(m, c.d.get("captcha"))
    a = S.by_mobile(m) or S.new_account(m)
    return login_resp(a, S.issue(a)), "登录成功"

@ep("engineer/reset-pass", "user/reset-pass", auth=False)
def reset_pass(c):
    m, p = text(c.d, "mobile").strip(), text(c.d, "password")
    a = S.by_mobile(m)
    if not a:
        fail("账号不存在")
    if not p:
        fail("请输入新密码")
    S.check_captcha(m, c.d.get("captcha"))
    a["password"] = p
    return None, "密码已重置"

@ep("engineer/set-pass", "user/set-pass")
def set_pass(c):
    if not text(c.d, "password"):
        fail("请输入密码")
    c.acct["password"] = text(c.d, "password")
    return login_resp(c.acct, c.token), "密码设置成功"

@ep("engineer/bind-mobile", "user/bind-mobile")
def bind_mobile(c):
    new = mobile_ok(text(c.d, "newMobile").strip())
    S.check_captcha(new, c.d.get("captcha"))
    other = S.by_mobile(new)
    if other and other is not c.acct:
        fail("该手机号已被其他账号使用")
    c.acct["mobile"] = new
    return login_resp(c.acct, S.issue(c.acct)), "绑定成功"

@ep("engineer/unbind-mobile", "user/unbind-mobile")
def unbind_mobile(c):
    m = text(c.d, "mobile").strip()
    if m != c.acct["mobile"]:
        fail("手机号与当前账号不符")
    S.check_captcha(m, c.d.get("captcha"))
    return None, "验证成功"

@ep("engineer/cancel", "user/cancel")
def cancel(c):
    if c.acct.get("password") and text(c.d, "password") != c.acct["password"]:
        fail("密码错误", 2)
    for h in [h for h in S.t["home"].values() if h.get("ownerId") == c.acct["id"]]:
        S.delete_home(h["homeId"])
    S.t["account"].pop(c.acct["id"], None)
    for t in [t for t, aid in S.tokens.items() if aid == c.acct["id"]]:
        del S.tokens[t]
    return None, "账号已注销"

@ep("engineer/info", "user/info")
def user_info(c):
    return user_out(c.acct)

@ep("engineer/update-info", "user/update-info")
def update_info(c):
    field = {"nickname": "nickname", "nickName": "nickname", "header": "header", "icon": "header",
             "intro": "intro", "email": "email"}.get(text(c.d, "param"))
    if not field:
        fail("不支持修改的参数: " + text(c.d, "param"))
    c.acct[field] = text(c.d, "text")
    return user_out(c.acct), "更新成功"

@ep("file/upload", auth=False)
def upload(c):
    part = c.files.get("file")
    if not part or not part[2]:
        fail("未收到文件")
    name = re.sub(r"[^A-Za-z0-9._-]", "_", os.path.basename(part[0] or "file")) or "file"
    path = "file/%d/%s" % (S.nid(), name)
    ctype = mimetypes.guess_type(name)[0] or part[1]
    S.files[path] = (ctype if "/" in ctype else "application/octet-stream", part[2])
    return path, "上传成功"

# ---- fixed data (data.json)
@ep("product/data", auth=False)
def product_data(c):
    return {"products": S.data["products"], "typeTree": S.data["typeTree"]}

for _path, _key in {"product/list": "products", "product/type/list": "typeTree",
                    "data/area-list": "areas", "home/city-list": "cities"}.items():
    ep(_path, auth=False)(lambda c, k=_key: S.data[k])

@ep("app/version")
def app_version(c):
    return c.acct.get("appVersion") or S.data["version"]

@ep("admin/version")   # for tests only: the version (data.json's, with the body's fields over it)
def admin_version(c):  # that app/version serves to this account from now on
    c.acct["appVersion"] = dict(S.data["version"], **c.d)
    return c.acct["appVersion"]

def icons(kind):
    return sorted((i for i in S.data["icons"] if i.get("type") == kind),
                  key=lambda i: i.get("sortIndex", 0))

@ep("home/room-icons", auth=False)
def room_icons(c):
    return icons("room")

@ep("gt-brand/brand-list", auth=False)
def brand_list(c):
    st = num(c.d.get("st"))
    hit = [b for b in S.data["brands"] if st in b.get("sts", [])]
    return hit or S.data["brands"]

@ep("product/parameter-list")
def parameter_list(c):
    pid = num(c.d.get("productId"))
    prod = next((p for p in S.data["products"] if p["id"] == pid), None)
    if prod is None and pid in S.t["device"]:            # some screens send a device id here
        pid = S.t["device"][pid].get("productId")
        prod = next((p for p in S.data["products"] if p["id"] == pid), None)
    if prod is None:
        fail("产品不存在")
    use = text(c.d, "type")
    return [shape("param", p) for p in S.data["parameters"].get(str(prod["typeId"]), [])
            if not use or use in p.get("use", [use])]

# ---- homes
def home_out(h, kind, acct=None):
    rec = dict(h, deviceCount=len(S.where("device", homeId=h["homeId"])))
    if acct is not None and h.get("ownerId") != acct["id"]:
        rec["role"] = next((m["role"] for m in S.where("member", homeId=h["homeId"])
                            if m.get("userId") == acct["id"] or m.get("mobile") == acct["mobile"]), 2)
    return shape(kind, rec)

def new_home(c, **f):
    h = dict(homeNo="", name="", deviceSn="", province="", city="", area="", address="",
             latitude=0.0, longitude=0.0, ownerId=c.acct["id"], role=0)
    h.update(f)
    h["homeNo"] = h["homeNo"] or h["name"]
    h["name"] = h["name"] or h["homeNo"]
    if not h["homeNo"]:
        fail("请输入房屋名称")
    return S.put("home", h)

@ep("home/create")
def home_create(c):
    d = c.d
    geo = dict(deviceSn=text(d, "deviceSn"), city=text(d, "city"),
               latitude=flt(d.get("latitude")), longitude=flt(d.get("longitude")))
    if c.prefix == "debug":   # DebugApi: HomeBean
        h = new_home(c, homeNo=text(d, "homeNo"), province=text(d, "province"),
                     area=text(d, "area"), **geo)
        return home_out(h, "homeBean"), "创建成功"
    h = new_home(c, name=text(d, "name"), address=text(d, "address"), **geo)   # HttpService: AddHome
    return home_out(h, "homeInfo", c.acct), "创建成功"

@ep("home/list")
def home_list(c):
    return [home_out(h, "homeInfo", c.acct) for h in homes_of(c.acct)]

@ep("home/list-v2")
def home_list_v2(c):
    key = text(c.d, "text").strip()
    return [home_out(h, "homeBean") for h in homes_of(c.acct)
            if not key or any(key in str(h.get(k) or "") for k in
                              ("homeNo", "deviceSn", "province", "city", "area", "address"))]

@ep("home/profile")
def home_profile(c):
    if c.body is None and c.prefix == "api":    # HttpService: GET with no home id
        hs = homes_of(c.acct)
        if not hs:
            return {"rooms": [], "devices": []}
        h = hs[0]
    else:
        h = home(c, c.bid())
    return {"rooms": rooms_of(h["homeId"]), "devices": devices_of(homeId=h["homeId"])}

@ep("home/update-address")
def home_update_address(c):
    h = home(c, c.d.get("homeId"))
    h.update(city=text(c.d, "city") or h["city"], address=text(c.d, "address"),
             latitude=flt(c.d.get("latitude")), longitude=flt(c.d.get("longitude")))
    return None, "修改成功"

@ep("home/update-sn")
def home_update_sn(c):
    h = home(c, c.d.get("homeId"))
    old, new = text(c.d, "oldSn").strip(), text(c.d, "newSn").strip()
    if old and h["deviceSn"] and old != h["deviceSn"]:
        fail("原主机SN不匹配")
    if not new:
        fail("请输入新的主机SN")
    h["deviceSn"] = new
    return None, "更换成功"

def own_home(c, hid):
    h = home(c, hid)
    if h.get("ownerId") != c.acct["id"]:
        fail("只有房屋所有者可以执行此操作")
    return h

@ep("home/delete", "home/remove")
def home_delete(c):
    S.delete_home(own_home(c, c.bid())["homeId"])
    return None, "删除成功"

@ep("home/transfer")
def home_transfer(c):
    h = own_home(c, c.d.get("homeId"))
    owner = text(c.d, "ownerMobile").strip() or c.acct["mobile"]
    if owner != c.acct["mobile"]:
        fail("房主手机号与当前账号不符")
    S.check_captcha(owner, c.d.get("ownerCaptcha"))
    to = mobile_ok(text(c.d, "transferMobile").strip())
    if to == owner:
        fail("不能转移给自己")
    h["ownerId"] = (S.by_mobile(to) or S.new_account(to))["id"]
    return None, "转移成功"

@ep("home/sun-time")
def home_sun_time(c):
    h = home(c, c.bid())
    lat, lon = h.get("latitude") or 39.904, h.get("longitude") or 116.407
    return sun_times(lat, lon)

def habit_of(hid, name):
    if (hid, name) not in S.habits:
        lo, hi = S.data.get("habits", {}).get(name, [0, 100])
        S.habits[(hid, name)] = dict(homeId=hid, habitName=name, minValue=lo, maxValue=hi)
    return S.habits[(hid, name)]

@ep("home/get-habit")
def get_habit(c):
    h = home(c, c.d.get("homeId"))
    return shape("habit", habit_of(h["homeId"], text(c.d, "habitName")))

@ep("home/modify-habit")
def modify_habit(c):
    h = home(c, c.d.get("homeId"))
    lo, hi = num(c.d.get("minValue")), num(c.d.get("maxValue"))
    if lo > hi:
        fail("最小值不能大于最大值")
    rec = habit_of(h["homeId"], text(c.d, "habitName"))
    rec.update(minValue=lo, maxValue=hi)
    return shape("habit", rec), "设置成功"

# ---- rooms
def rooms_of(hid):
    return [shape("room", r) for r in sorted(S.where("room", homeId=hid),
                                             key=lambda r: (r.get("sortIndex", 0), r["roomId"]))]

@ep("home/room-list")
def room_list(c):
    return rooms_of(home(c, c.bid())["homeId"])

@ep("home/add-room")
def add_room(c):
    h = home(c, c.d.get("homeId"))
    parent = S.t["room"].get(num(c.d.get("parentId")))
    nodes = [r.get("node", 0) for r in S.where("room", homeId=h["homeId"])]
    r = S.put("room", dict(homeId=h["homeId"], name=text(c.d, "name"),
                           imageIcon=c.d.get("imageIcon"), type=num(c.d.get("type")),
                           node=max(nodes, default=0) + 1,
                           parentNode=parent["node"] if parent else 0,
                           parentName=parent["name"] if parent else None,
                           sortIndex=len(nodes), flag=0))
    return shape("room", r), "添加成功"

@ep("home/remove-room")
def remove_room(c):
    r = obj(c, "room", c.bid())
    S.t["room"].pop(r["roomId"])
    for d in S.where("device", roomId=r["roomId"]):
        d.update(roomId=0, roomName="")
    return None, "删除成功"

def upsert(kind, rec, hid):
    """Merges one bean the app uploads: flag -1 deletes it, a new or unknown id adds it."""
    key = KEYS[kind]
    rid = num(rec.get(key))
    cur = S.t[kind].get(rid)
    if cur is not None and cur.get("homeId") != hid:
        cur, rid = None, 0
    if num(rec.get("flag")) == -1:
        if cur is not None:
            del S.t[kind][rid]
        return None
    new = dict(cur or {})
    new.update({k: v for k, v in rec.items() if v is not None})
    new.update(homeId=hid, flag=0)
    if kind == "device" and not new.get("roomName"):
        new["roomName"] = room_name(new.get("roomId"))
    return S.put(kind, new, rid, replace=cur is not None)

@ep("home/upload/rooms")
def upload_rooms(c):
    h = home(c, c.d.get("homeId"))
    for r in c.d.get("rooms") or []:
        if isinstance(r, dict):
            upsert("room", r, h["homeId"])
    return None, "上传成功"

# ---- devices
def devices_of(**kw):
    return [shape("device", d) for d in sorted(S.where("device", **kw),
                                               key=lambda d: (d.get("sortIndex", 0), d["deviceId"]))]

@ep("home/device-list")
def device_list(c):
    return devices_of(homeId=home(c, c.bid())["homeId"])

@ep("home/room/device-list")
def room_device_list(c):
    rid = c.bid()
    if rid in S.t["room"]:
        obj(c, "room", rid)
    ok = {h["homeId"] for h in homes_of(c.acct)}
    return [d for d in devices_of(roomId=rid) if d["homeId"] in ok]

@ep("home/upload/devices")
def upload_devices(c):
    devs = [d for d in (c.body if isinstance(c.body, list) else []) if isinstance(d, dict)]
    for hid in {num(d.get("homeId")) for d in devs}:
        home(c, hid)
    for d in devs:
        upsert("device", d, num(d.get("homeId")))
    return None, "上传成功"

@ep("home/upload/gateway-devices")
def upload_gateway_devices(c):
    h = home(c, c.d.get("homeId"))
    gid = num(c.d.get("gatewayId"))
    for d in c.d.get("devices") or []:
        if isinstance(d, dict):
            upsert("device", dict(d, gatewayId=gid), h["homeId"])
    return None, "上传成功"

@ep("home/clear/devices")
def clear_devices(c):
    S.drop("device", homeId=home(c, c.bid())["homeId"])
    return None, "已清空云端设备"

@ep("home/clear/sub-devices")
def clear_sub_devices(c):
    h = home(c, c.d.get("homeId"))
    types, gid = set(id_list(c.d.get("types"))), num(c.d.get("gatewayId"))
    for d in S.where("device", homeId=h["homeId"]):
        if num(d.get("deviceType")) in types and (gid == 0 or num(d.get("gatewayId")) == gid):
            del S.t["device"][d["deviceId"]]
    return None, "已清空云端设备"

@ep("home/add-device")
def add_device(c):
    h = home(c, c.d.get("homeId"))
    d = {k: c.d.get(k) for k in ("typeId", "roomId", "productId", "deviceName", "imageIcon",
                                  "imageIcon2", "st", "si", "addr", "channel")}
    d.update(homeId=h["homeId"], roomName=room_name(d["roomId"]), flag=0)
    return shape("device", S.put("device", d)), "添加成功"

@ep("device/detail")
def device_detail(c):
    did = c.bid()
    return {"timerCount": sum(1 for t in S.t["devTimer"].values()
                              if num((t.get("task") or {}).get("deviceId")) == did)}

# ---- commands for the host: recorded and logged, never sent anywhere
def sn_home(c, sn):
    h = next((h for h in homes_of(c.acct) if h.get("deviceSn") == sn), None)
    if not sn or h is None:
        fail("主机未绑定到您的房屋")
    return h

def record(sn, ctl):
    S.states[(sn, num(ctl.get("st")), num(ctl.get("si")), num(ctl.get("fn")))] = num(ctl.get("fv"))

MQTT = ("127.0.0.1", 1883)   # the broker the app listens to (--mqtt)

def mqtt_publish(topic, payloads):
    """Publishes each payload to topic at QoS 0 over one plain MQTT 3.1.1 session; a broker that
    cannot be reached is only logged."""
    def pkt(kind, body):
        n, rl = len(body), b""
        while True:
            n, b = divmod(n, 128)
            rl += bytes([b | (128 if n else 0)])
            if not n:
                return bytes([kind]) + rl + body

    def utf(s):
        b = s.encode()
        return struct.pack(">H", len(b)) + b
    try:
        with socket.create_connection(MQTT, timeout=3) as so:
            so.sendall(pkt(0x10, utf("MQTT") + b"\x04\x02" + struct.pack(">H", 10) + utf("cloud-%d" % S.nid())))
            if so.recv(4)[:1] != b"\x20":
                raise OSError("no CONNACK")
            so.sendall(b"".join(pkt(0x30, utf(topic) + dumps(p).encode()) for p in payloads) + b"\xe0\x00")
    except OSError as e:
        log("mqtt %s unreachable: %s" % (topic, e))

def report_states(c, sn, ctls):
    """What the home's host does after a command: reports each function's new state (2002) on
    the upload topic the app subscribes to."""
    now = datetime.datetime.now().strftime("%Y-%m-%d %H:%M:%S")
    mqtt_publish("FMQ/%s/%s/UPLOAD/2002" % (text(c.d, "projectCode"), sn),
                 [{"time": now, "payload": dict(st=num(t.get("st")), si=num(t.get("si")), fn=num(t.get("fn")),
                                                fv=num(t.get("fv")), type=0)} for t in ctls])

@ep("device/control", "device/control/debug", "device/control/sub", "device/control/sub/debug")
def device_control(c):
    sn = text(c.d, "deviceSn")
    sn_home(c, sn)
    ctls = [t for t in ((c.d.get("controls") or []) if "/sub" in c.path else [c.d]) if isinstance(t, dict)]
    for ctl in ctls:
        record(sn, ctl)
    S.host(c.path, c.d)
    report_states(c, sn, ctls)
    return None, "控制指令已发送"

@ep("device/states")
def device_states(c):
    sn = text(c.d, "deviceSn")
    sn_home(c, sn)
    return [dict(st=k[1], si=k[2], fn=k[3], fv=v) for k, v in sorted(S.states.items()) if k[0] == sn]

@ep("host/down/message", "home/host/cmd")
def host_cmd(c):
    sn_home(c, text(c.d, "deviceSn"))
    S.host(c.path, c.d)
    return None, "指令已发送"

# ---- members
def owner_entry(h):
    a = S.t["account"].get(h.get("ownerId")) or {}
    return shape("member", dict(memberId=0, homeId=h["homeId"], userId=a.get("id", 0),
                                username=a.get("nickname"), mobile=a.get("mobile"),
                                header=a.get("header"), role=0, tag="房主",
                                authTime=iso(datetime.datetime.now()),
                                invalidTime=iso(datetime.datetime(2099, 12, 31))))

@ep("home/member-list")
def member_list(c):
    h = home(c, c.bid())
    out = [owner_entry(h)]
    for m in sorted(S.where("member", homeId=h["homeId"]), key=lambda m: m["memberId"]):
        a = S.by_mobile(m["mobile"]) or {}
        out.append(shape("member", dict(m, userId=a.get("id", 0), header=a.get("header"),
                                        username=m.get("username") or a.get("nickname"))))
    return out

@ep("home/add-member")
def add_member(c):
    h = own_home(c, c.d.get("homeId"))
    m = mobile_ok(text(c.d, "mobile").strip())
    if m == c.acct["mobile"] or any(x["mobile"] == m for x in S.where("member", homeId=h["homeId"])):
        fail("该手机号已是房屋成员")
    now = datetime.datetime.now()
    rec = S.put("member", dict(homeId=h["homeId"], mobile=m, role=num(c.d.get("role"), 1),
                               tag=text(c.d, "tag"), roomJson=text(c.d, "roomJson"),
                               authTime=as_iso(c.d.get("authTime"), now),
                               invalidTime=as_iso(c.d.get("invalidTime"),
                                                  now + datetime.timedelta(days=3650))))
    return shape("member", rec), "添加成功"

@ep("home/remove-member")
def remove_member(c):
    if c.bid() == 0:
        fail("不能移除房屋所有者")
    m = obj(c, "member", c.bid())
    own_home(c, m["homeId"])
    del S.t["member"][m["memberId"]]
    return None, "移除成功"

# ---- security
@ep("home/add-security")
def add_security(c):
    h = home(c, c.d.get("homeId"))
    cur = S.t["security"].get(num(c.d.get("id")))
    fields = {k: v for k, v in c.d.items() if v is not None and k in SHAPES["security"] and k != "id"}
    if cur is not None and cur["homeId"] == h["homeId"]:
        cur.update(fields)
        rec = cur
    else:
        rec = S.put("security", dict(fields, homeId=h["homeId"]))
    rec["roomName"] = rec.get("roomName") or room_name(rec.get("roomId"))
    return shape("security", rec), "保存成功" if cur else "添加成功"

@ep("home/set-security")
def set_security(c):
    s = obj(c, "security", c.d.get("securityId"))
    kind = text(c.d, "setType")
    if kind in ("defence", "state"):
        s[kind] = num(c.d.get("state"))
    elif kind == "task":
        s.update(taskJson=text(c.d, "taskJson"), taskCmd=text(c.d, "taskCmd"))
    else:
        fail("不支持的设置类型: " + kind)
    return None, "设置成功"

# ---- gateways
def gateway_from(c, cur=None):
    h = home(c, c.d.get("homeId") or (cur or {}).get("homeId"))
    rec = dict(cur or {})
    rec.update({k: v for k, v in c.d.items() if v is not None and k in SHAPES["gateway"] and k != "id"})
    rec["homeId"] = h["homeId"]
    rec["roomName"] = rec.get("roomName") or room_name(rec.get("roomId"))
    return rec

@ep("home/add-gateway")
def add_gateway(c):
    gid = num(c.d.get("id"))
    if gid:
        cur = obj(c, "gateway", gid)
        cur.update(gateway_from(c, cur))
        return shape("gateway", cur), "保存成功"
    return shape("gateway", S.put("gateway", gateway_from(c))), "添加成功"

@ep("home/gateway-recover")
def gateway_recover(c):
    g = obj(c, "gateway", c.d.get("id"))
    g.update(gateway_from(c, g))
    S.host(c.path, dict(shape("gateway", g), backData=g.get("backData")))
    return None, "恢复指令已发送"

@ep("home/gateway-back")
def gateway_back(c):
    obj(c, "gateway", c.d.get("id"))["backData"] = text(c.d, "backData")
    return None, "备份成功"

@ep("home/gateway-clear")
def gateway_clear(c):
    g = obj(c, "gateway", c.d.get("id"))
    for p in S.where("panel", homeId=g["homeId"], gatewayId=g["id"]):
        S.drop("keycfg", panelId=p["id"])
    S.drop("panel", homeId=g["homeId"], gatewayId=g["id"])
    S.drop("device", homeId=g["homeId"], gatewayId=g["id"])
    del S.t["gateway"][g["id"]]
    return None, "网关数据已清除"

# ---- key panels
def new_panel(c, d):
    h = home(c, d.get("homeId"))
    return S.put("panel", dict(homeId=h["homeId"], roomId=num(d.get("roomId")),
                               roomName=room_name(d.get("roomId")), gatewayId=num(d.get("gatewayId")),
                               panelName=str(d.get("panelName") or ""), type=num(d.get("type")),
                               addr=num(d.get("addr")), supportSense=truthy(d.get("supportSense")),
                               state=0))

@ep("home/add-panel")
def add_panel(c):
    return shape("panel", new_panel(c, c.d)), "添加成功"

@ep("home/add-panels")
def add_panels(c):
    items = [d for d in (c.body if isinstance(c.body, list) else []) if isinstance(d, dict)]
    for d in items:
        home(c, d.get("homeId"))
    return [shape("panel", new_panel(c, d)) for d in items], "添加成功"

def keys_of(pid):
    return sorted(S.where("keycfg", panelId=pid), key=lambda k: k.get("keyIndex", 0))

def panel_json(p):
    """The panel's key configuration as the JSON text the app caches for its host."""
    return dumps(dict(panelId=p["id"], homeId=p["homeId"], panelName=p["panelName"], type=p["type"],
                      addr=p["addr"], supportSense=p["supportSense"],
                      keys=[{k: kc.get(k) for k in ("keyIndex", "keyName", "type", "typeName",
                                                     "configType", "deviceCmd", "task1Cmd", "task2Cmd")}
                            for kc in keys_of(p["id"])]))

@ep("home/panel/key-configs")
def key_configs(c):
    return [shape("keycfg", k) for k in keys_of(obj(c, "panel", c.bid())["id"])]

def save_keys(c, replace):
    cfgs = [d for d in (c.body if isinstance(c.body, list) else []) if isinstance(d, dict)]
    if not cfgs:
        fail("未配置按键任务")
    panels = {num(d.get("panelId")): obj(c, "panel", d.get("panelId")) for d in cfgs}
    prev = {(k["panelId"], k.get("keyIndex")): k for pid in panels for k in keys_of(pid)}
    for pid in panels:
        if replace:          # the whole panel is sent: keys left out are dropped
            S.drop("keycfg", panelId=pid)
    for d in cfgs:
        p = panels[num(d.get("panelId"))]
        cur = prev.get((p["id"], num(d.get("keyIndex"))))
        rec = shape("keycfg", d)
        rec.update(homeId=p["homeId"], panelId=p["id"], state=(cur or {}).get("state", 1))
        S.put("keycfg", rec, cur["id"] if cur else 0, replace=True)
    return panel_json(next(iter(panels.values()))), "配置已保存"

ep("home/panel/add-config/key")(lambda c: save_keys(c, replace=False))   # one key
ep("home/panel/add-config")(lambda c: save_keys(c, replace=True))        # the whole panel

@ep("home/panel/down-config")
def down_config(c):
    p = obj(c, "panel", c.bid())
    S.host(c.path, json.loads(panel_json(p)))
    return panel_json(p), "配置已下发"

@ep("home/delete-panel", "home/delete-panels")
def delete_panels(c):
    ids = id_list(c.body) if isinstance(c.body, list) else [c.bid()]
    for pid in ids:
        obj(c, "panel", pid)
    for pid in ids:
        S.drop("keycfg", panelId=pid)
        S.t["panel"].pop(pid, None)
    return None, "删除成功"

@ep("home/panel/key-scenes")
def key_scenes(c):
    h = home(c, c.d.get("homeId"))
    rid, out = num(c.d.get("roomId")), []
    for p in sorted(S.where("panel", homeId=h["homeId"]), key=lambda p: p["id"]):
        if rid and p.get("roomId") != rid:
            continue
        for k in keys_of(p["id"]):
            out.append(dict(panelKeyId=k["id"], homeId=p["homeId"], panelId=p["id"],
                            roomId=p.get("roomId", 0), panelName=p["panelName"], addr=p["addr"],
                            keyName=k.get("keyName") or "按键%d" % (k.get("keyIndex", 0) + 1),
                            keyChannel=k.get("keyIndex", 0) + 1, type=k.get("type", 0),
                            typeName=k.get("typeName") or "", configType=k.get("configType", 0),
                            state=k.get("state", 1)))
    return out

@ep("home/panel/scene-show", "home/panel/scene-hide", "home/panel/scene-show-sub",
    "home/panel/scene-hide-sub")
def key_scene_state(c):
    ids = id_list(c.d.get("sceneIds")) if c.path.endswith("-sub") else [c.bid()]
    for k in [obj(c, "keycfg", i) for i in ids]:   # panelKeyId of PanelKeyScene
        k["state"] = 1 if "-show" in c.path else 0
    return None, "设置成功"

@ep("home/port/get-config")
def port_get_config(c):
    h = home(c, c.bid())
    return S.ports.get(h["homeId"]) or dict(id=h["homeId"], deviceSn=h["deviceSn"], portConfig=None)

@ep("home/port/add-config")
def port_add_config(c):
    h = home(c, c.d.get("id"))
    S.ports[h["homeId"]] = dict(id=h["homeId"], deviceSn=text(c.d, "deviceSn") or h["deviceSn"],
                                portConfig=text(c.d, "portConfig"))
    S.host(c.path, S.ports[h["homeId"]])
    return None, "端口配置已保存"

# ---- scenes (host scenes)
def scene_json(sc, smart=False):
    """The scene as the JSON text the app keeps in SceneEntity and hands to its host."""
    keys = (("sceneId", "homeId", "roomId", "sceneName", "addr", "channel", "state", "taskJson",
             "taskCmd", "sceneJson", "sceneCmd") if smart else
            ("sceneId", "homeId", "roomId", "sceneName", "addr", "channel", "deviceData", "timerData"))
    return dumps(dict({k: sc.get(k) for k in keys}, type="video" if smart else "host"))

def timers_in(lst):
    out = []
    for t in (lst if isinstance(lst, list) else []):
        if isinstance(t, dict):
            t = shape("timer", t)
            t["timerId"] = S.nid()
            out.append(t)
    return out

def scene_item(sc):
    return dict(id=sc["sceneId"], homeId=sc["homeId"], roomId=sc.get("roomId", 0),
                roomPath=sc.get("roomPath") or "", name=sc.get("sceneName") or "",
                imageIcon=sc.get("sceneIcon") or "", addr=sc.get("addr", 0),
                channel=sc.get("channel", 0), type=num(sc.get("type")))

def listed(c, kind):
    h = home(c, c.d.get("homeId"))
    rid, star = num(c.d.get("roomId")), text(c.d, "type") == "star"
    return [r for r in sorted(S.where(kind, homeId=h["homeId"]), key=lambda r: r[KEYS[kind]])
            if (not rid or r.get("roomId") == rid) and (not star or r.get("star"))]

@ep("scene/scene-list")
def scene_list(c):
    return [scene_item(s) for s in listed(c, "scene")]

@ep("scene/scene-add")
def scene_add(c):
    h = home(c, c.d.get("homeId"))
    if not text(c.d, "sceneName"):
        fail("请输入场景名称")
    sc = shape("scene", c.d)
    sc.update(homeId=h["homeId"], timerData=timers_in(c.d.get("timerData")),
              roomPath=sc["roomPath"] or room_name(sc["roomId"]))
    return scene_json(S.put("scene", sc)), "添加成功"

@ep("scene/scene-update")
def scene_update(c):
    return scene_json(update_param(c, "scene")), "修改成功"

@ep("scene/update-room")
def scene_update_room(c):
    sc = obj(c, "scene", c.d.get("id"))
    sc.update(roomId=num(c.d.get("roomId")), roomPath=text(c.d, "roomPath") or room_name(c.d.get("roomId")))
    return scene_json(sc), "修改成功"

@ep("scene/update-device", "scene/update-timer")
def scene_update_list(c):
    sc = obj(c, "scene", c.d.get("sceneId"))
    if c.path.endswith("timer"):
        sc["timerData"] = timers_in(c.d.get("timerData"))
    else:
        sc["deviceData"] = [d for d in c.d.get("deviceData") or [] if isinstance(d, dict)]
    return scene_json(sc), "修改成功"

@ep("scene/delete-sub")
def scene_delete_sub(c):
    ids = id_list(c.d.get("sceneIds"))
    for i in ids:
        obj(c, "scene", i)
    for i in ids:
        S.t["scene"].pop(i, None)
    return None, "删除成功"

@ep("scene/scene-to-host")
def scene_to_host(c):
    sid, smart = num(c.d.get("sceneId")), text(c.d, "type") == "video"
    if smart and sid not in S.t["smart"] or not smart and sid not in S.t["scene"]:
        smart = sid in S.t["smart"]
    sc = obj(c, "smart" if smart else "scene", sid)
    S.host(c.path, json.loads(scene_json(sc, smart)))
    return scene_json(sc, smart), "场景已下发"

@ep("scene/execute")
def scene_execute(c):
    sc = obj(c, "scene", c.d.get("sceneId"))
    S.host(c.path, dict(sceneId=sc["sceneId"], addr=sc["addr"], channel=sc["channel"]))
    return None, "执行成功"

@ep("scene/execute/addr-channel")
def scene_execute_addr(c):
    home(c, c.d.get("homeId"))
    S.host(c.path, c.d)
    return None, "执行成功"

# ---- smart (video) scenes
@ep("scene/add-smart-scene")
def smart_add(c):
    h = home(c, c.d.get("homeId"))
    if not text(c.d, "sceneName"):
        fail("请输入场景名称")
    sc = shape("smart", c.d)
    sc.update(homeId=h["homeId"], roomPath=sc["roomPath"] or room_name(sc["roomId"]))
    return scene_json(S.put("smart", sc), True), "添加成功"

@ep("scene/smart-scene-update")
def smart_update(c):
    return scene_json(update_param(c, "smart"), True), "修改成功"

@ep("scene/smart-scene-all")
def smart_list(c):
    return [shape("smart", s) for s in listed(c, "smart")]

@ep("scene/delete-smart-sub", "scene/show-smart-sub", "scene/hide-smart-sub")
def smart_sub(c):
    rows = [obj(c, "smart", i) for i in id_list(c.d.get("sceneIds"))]
    for r in rows:
        if "delete" in c.path:
            S.t["smart"].pop(r["sceneId"], None)
        else:
            r["state"] = 1 if "show" in c.path else 0
    return None, "删除成功" if "delete" in c.path else "设置成功"

# ---- automations
def conds_in(lst):
    out = []
    for d in (lst if isinstance(lst, list) else []):
        if isinstance(d, dict):
            d = shape("cond", d)
            d["conditionId"] = S.nid()
            out.append(d)
    return out

@ep("scene/auto-list")
def auto_list(c):
    return [dict(id=a["autoId"], homeId=a["homeId"], roomId=a.get("roomId", 0),
                 roomPath=a.get("roomPath") or "", name=a.get("autoName") or "",
                 imageIcon=a.get("autoIcon") or "", open=a.get("open", True))
            for a in listed(c, "auto")]

@ep("scene/auto-add")
def auto_add(c):
    h = home(c, c.d.get("homeId"))
    if not text(c.d, "autoName"):
        fail("请输入联动名称")
    a = shape("auto", c.d)
    a.update(homeId=h["homeId"], open=True, conditionData=conds_in(c.d.get("conditionData")),
             roomPath=a["roomPath"] or room_name(a["roomId"]))
    set_scenes(a, c.d.get("sceneSet") or [s.get("sceneId") for s in a["sceneData"] if isinstance(s, dict)])
    a = S.put("auto", a)
    return {"autoId": a["autoId"]}, "添加成功"

def auto_of(c):
    return obj(c, "auto", c.d.get("autoId") if c.d else c.bid())

@ep("scene/auto-effect-set")
def auto_effect(c):
    a = auto_of(c)
    if isinstance(c.d.get("effectTime"), dict):
        a["effectTime"] = dict(SHAPES["auto"]["effectTime"], **c.d["effectTime"])
    return None, "设置成功"

@ep("scene/auto-to-host")
def auto_to_host(c):
    a = auto_of(c)
    S.host(c.path, shape("auto", a))
    return None, "联动已下发"

@ep("scene/update-auto-device")
def auto_device(c):
    a = auto_of(c)
    a["deviceData"] = [d for d in c.d.get("deviceData") or [] if isinstance(d, dict)]
    return None, "修改成功"

@ep("scene/remove-auto-device")
def auto_remove_device(c):
    auto_of(c)["deviceData"] = []
    return None, "移除成功"

@ep("scene/auto-add-condition")
def auto_add_condition(c):
    a = auto_of(c)
    if not isinstance(c.d.get("condition"), dict):
        fail("条件为空")
    cond = conds_in([c.d["condition"]])[0]
    a["conditionData"].append(cond)
    return cond, "添加成功"

@ep("scene/auto-remove-condition")
def auto_remove_condition(c):
    cid = c.bid()
    for a in homes_autos(c):
        if any(x["conditionId"] == cid for x in a["conditionData"]):
            a["conditionData"] = [x for x in a["conditionData"] if x["conditionId"] != cid]
            return None, "移除成功"
    fail("条件不存在")

def homes_autos(c):
    ok = {h["homeId"] for h in homes_of(c.acct)}
    return [a for a in S.t["auto"].values() if a["homeId"] in ok]

# ---- timers
@ep("device/modify-timer")
def modify_timer(c):
    h = home(c, c.d.get("homeId"))
    if not isinstance(c.d.get("timer"), dict) or not isinstance(c.d.get("task"), dict):
        fail("定时参数不完整")
    sid = num(c.d.get("sceneId"))
    cur = obj(c, "devTimer", sid) if sid else None
    rec = dict(homeId=h["homeId"], timer=shape("timer", c.d["timer"]), task=c.d["task"])
    rec = S.put("devTimer", rec, sid if cur else 0, replace=True)
    rec["timer"]["timerId"] = rec["sceneId"]
    return {"sceneId": rec["sceneId"]}, "保存成功"

@ep("device/timer-list")
def timer_list_device(c):
    did = c.bid()
    ok = {h["homeId"] for h in homes_of(c.acct)}
    return [dict(sceneId=t["sceneId"], homeId=t["homeId"], timer=t["timer"], task=t["task"])
            for t in sorted(S.t["devTimer"].values(), key=lambda t: t["sceneId"])
            if t["homeId"] in ok and num(t["task"].get("deviceId")) == did]

def all_timers(hid):
    """(timer, owner id, task name, room path) for every scene and device timer of a home."""
    out = []
    for sc in S.where("scene", homeId=hid):
        out += [(t, sc["sceneId"], sc.get("sceneName") or "", sc.get("roomPath") or "")
                for t in sc.get("timerData", [])]
    for dt in S.where("devTimer", homeId=hid):
        out.append((dt["timer"], dt["sceneId"], str(dt["task"].get("deviceName") or ""),
                    str(dt["task"].get("roomName") or "")))
    return sorted(out, key=lambda x: (str(x[0].get("time")), x[1]))

@ep("timer/list")
def timer_list(c):
    h = home(c, c.d.get("homeId"))
    devs = num(c.d.get("type")) == 1    # the tab: 0 scene timers, 1 device timers
    dev_ids = {dt["sceneId"] for dt in S.where("devTimer", homeId=h["homeId"])}
    return [dict(sceneId=sid, sceneName=name, time=t["time"], type=t["type"], repeat=t["repeat"],
                 loops=t["loops"], desc=t["desc"], open=t["open"])
            for t, sid, name, _ in all_timers(h["homeId"]) if (sid in dev_ids) == devs]

@ep("timer/today-schedule")
def today_schedule(c):
    h = home(c, c.bid())
    now = datetime.datetime.now().astimezone()
    wd, out = (now.weekday() + 1) % 7, []
    for t, sid, name, room in all_timers(h["homeId"]):
        loops = str(t.get("loops") or "")
        if t.get("repeat") and not (len(loops) == 7 and loops[wd] == "1"):
            continue
        m = re.match(r"(\d{1,2}):(\d{2})", str(t.get("time")))
        at = now.replace(hour=int(m.group(1)) % 24, minute=int(m.group(2)) % 60, second=0,
                         microsecond=0) if m else now
        out.append(dict(id=t.get("timerId", sid), taskName=name, dayStr="今天",
                        timeStr=at.strftime("%H:%M"), roomPath=room, executeTime=iso(at),
                        state=1 if at <= now else 0, open=t.get("open", True),
                        timerId=t.get("timerId", sid)))
    return out

@ep("scene/timer/switch")
def timer_switch(c):
    tid = num(c.d.get("timerId"))
    for hid in [h["homeId"] for h in homes_of(c.acct)]:
        for t, *_ in all_timers(hid):
            if t.get("timerId") == tid:
                # TimerSwitch's open is the other way round: true turns the timer off.
                t.update(open=not truthy(c.d.get("open")), effect=num(c.d.get("effect")))
                return None, "设置成功"
    fail("定时不存在")

# ---- plain by-id endpoints, table-driven. An id comes from a bare Long body (None) or the
# named field of the bean the app sends.
def by_id(c, kind, field):
    return obj(c, kind, c.bid() if field is None else c.d.get(field))

def drop_one(c, kind, field):
    del S.t[kind][by_id(c, kind, field)[KEYS[kind]]]
    return None, "删除成功"

def home_list_of(c, kind):
    hid = home(c, c.bid())["homeId"]
    return [shape(kind, r) for r in sorted(S.where(kind, homeId=hid), key=lambda r: r[KEYS[kind]])]

def set_star(c, kind, on):
    by_id(c, kind, None)["star"] = on
    return None, "操作成功"

def updated(c, kind):
    update_param(c, kind)
    return None, "修改成功"

for _path, (_kind, _field) in {
        "home/security-info": ("security", None), "home/panel-info": ("panel", None),
        "scene/scene-detail": ("scene", None), "scene/smart-scene-detail": ("smart", None),
        "scene/auto-detail": ("auto", None)}.items():
    ep(_path)(lambda c, k=_kind, f=_field: shape(k, by_id(c, k, f)))
for _path, (_kind, _field) in {
        "home/delete-device": ("device", None), "home/delete-security": ("security", None),
        "home/delete-gateway": ("gateway", None), "scene/delete": ("scene", "sceneId"),
        "scene/delete-smart": ("smart", "sceneId"), "scene/auto-delete": ("auto", "autoId"),
        "device/delete-timer": ("devTimer", "sceneId")}.items():
    ep(_path)(lambda c, k=_kind, f=_field: drop_one(c, k, f))
for _path, _kind in {"home/security-list": "security", "home/gateway-list": "gateway",
                     "home/panel-list": "panel"}.items():
    ep(_path)(lambda c, k=_kind: home_list_of(c, k))
for _path, _kind in {"home/update-info": "home", "home/update-room": "room",
                     "device/update-info": "device", "home/panel/update-info": "panel",
                     "scene/auto-update": "auto"}.items():
    ep(_path)(lambda c, k=_kind: updated(c, k))
for _kind, _on, _off in (("room", "home/star-room", "home/un-star-room"),
                         ("device", "device/star", "device/un-star"),
                         ("scene", "scene/star", "scene/un-star"),
                         ("auto", "scene/star-auto", "scene/un-star-auto")):
    ep(_on)(lambda c, k=_kind: set_star(c, k, True))
    ep(_off)(lambda c, k=_kind: set_star(c, k, False))

# ---------------------------------------------------------------- HTTP
def envelope(code, message, result=None):
    return {"code": code, "message": message, "result": result}

def find_route(path):
    if path in ROUTES:
        return ROUTES[path]
    m = re.fullmatch(r"data/icon/([^/]+)", path)      # DataApi iconList: GET data/icon/{type}
    return (False, lambda c: icons(m.group(1))) if m else None

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    server_version = "cloud-stand-in/1.0"
    timeout = 30    # an idle keep-alive connection is closed after this many seconds

    def log_message(self, fmt, *args):   # requests go to our own log instead
        pass

    def do_GET(self):
        self.serve("GET")

    def do_POST(self):
        self.serve("POST")

    def read_body(self):
        if "chunked" in (self.headers.get("Transfer-Encoding") or "").lower():
            buf = b""
            for _ in range(MAX_CHUNKS):
                size = int(self.rfile.readline().split(b";")[0].strip() or b"0", 16)
                if size == 0:
                    self.rfile.readline()
                    return buf
                buf += self.rfile.read(size)
                self.rfile.readline()
                if len(buf) > MAX_BODY:
                    break
            raise ApiError(413, "请求体过大")
        n = int(self.headers.get("Content-Length") or 0)
        if n > MAX_BODY:
            raise ApiError(413, "请求体过大")
        return self.rfile.read(n) if n > 0 else b""

    def send(self, status, ctype, data):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def reply(self, status, env):
        self.send(status, "application/json;charset=UTF-8", json.dumps(env, ensure_ascii=False).encode())

    def serve(self, method):
        path = unquote(urlsplit(self.path).path)
        try:
            raw = self.read_body()
        except (ApiError, ValueError) as e:
            self.close_connection = True
            return self.reply(413, envelope(413, getattr(e, "message", "请求体无法读取")))
        if method == "GET":
            rel = path[len("/api/"):] if path.startswith("/api/") else None
            with S.lock:
                blob = S.files.get(rel) if rel else None
            if blob:
                return self.send(200, blob[0], blob[1])
            if path.startswith("/icons/") and path.endswith(".png"):
                return self.send(200, "image/png", png(path))
        m = re.fullmatch(r"/(api|debug)/(.+?)/?", path)
        route = find_route(m.group(2)) if m else None
        if route is None:
            log("req %s %s -> 404" % (method, path))
            return self.reply(404, envelope(404, "接口不存在: " + path))
        prefix, rel = m.groups()
        ctype = self.headers.get("Content-Type") or ""
        files, body = {}, None
        try:
            if "multipart/form-data" in ctype:
                files = multipart(raw, ctype)
            elif raw.strip():
                try:
                    body = json.loads(raw.decode("utf-8"))
                except ValueError:
                    raise ApiError(400, "请求体不是合法的JSON")
            auth, fn = route
            with S.lock:
                acct, token = None, (self.headers.get("Authorization") or "").strip()
                token = token[7:].strip() if token.lower().startswith("bearer ") else token
                if auth:
                    acct = S.t["account"].get(S.tokens.get(token))
                    if acct is None:
                        raise ApiError(-9, "登录已失效，请重新登录")
                out = fn(Ctx(prefix, rel, method, body, files, acct, token))
            result, message = out if isinstance(out, tuple) else (out, "操作成功")
            env = envelope(0, message, result)
        except ApiError as e:
            env = envelope(e.code, e.message)
        except Exception as e:   # a handler fault is reported to the app, not dropped
            log("error %s %s\n%s" % (method, path, traceback.format_exc().rstrip()))
            env = envelope(500, "服务器内部错误: %s" % e)
        log("req %s %s -> %s%s" % (method, path, env["code"],
                                   " tls" if isinstance(self.connection, ssl.SSLSocket) else ""))
        self.reply(200, env)

class Server(ThreadingHTTPServer):
    daemon_threads = True
    request_queue_size = 64
    tls = None    # the SSLContext that a connection opening with a TLS handshake is served under

    def finish_request(self, request, client_address):
        request.settimeout(Handler.timeout)
        if request.recv(1, socket.MSG_PEEK) == b"\x16":
            with self.tls.wrap_socket(request, server_side=True) as conn:
                return super().finish_request(conn, client_address)
        super().finish_request(request, client_address)

def main():
    global S, LOG, MQTT
    ap = argparse.ArgumentParser(description="Stand-in for the cloud REST server (127.0.0.1 only).")
    ap.add_argument("--port", type=int, default=9101)
    ap.add_argument("--log", help="append log lines (captchas among them) to this file; default stderr")
    ap.add_argument("--mqtt", default="127.0.0.1:1883", help="broker for the state reports (host:port)")
    ap.add_argument("--data", default=os.path.join(HERE, "data.json"), help="fixed data file")
    ap.add_argument("--lifetime", type=float, default=0,
                    help="stop after this many seconds (0: run until SIGTERM/SIGINT)")
    ap.add_argument("--cert", default="target/weather/cert.pem", help="certificate for HTTPS")
    ap.add_argument("--key", default="target/weather/key.pem", help="its private key")
    args = ap.parse_args()
    MQTT = (args.mqtt.rpartition(":")[0], int(args.mqtt.rpartition(":")[2]))
    if args.log:
        LOG = open(args.log, "a", encoding="utf-8")
    with open(args.data, encoding="utf-8") as f:
        S = Store(json.load(f))
    srv = Server(("127.0.0.1", args.port), Handler)
    srv.tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    srv.tls.load_cert_chain(args.cert, args.key)

    def stop(*_):
        threading.Thread(target=srv.shutdown, daemon=True).start()
    signal.signal(signal.SIGTERM, stop)
    signal.signal(signal.SIGINT, stop)
    if args.lifetime > 0:
        timer = threading.Timer(args.lifetime, stop)
        timer.daemon = True
        timer.start()
    log("listening 127.0.0.1:%d" % srv.server_address[1])
    try:
        srv.serve_forever(poll_interval=0.5)
    finally:
        srv.server_close()
        log("stopped")

if __name__ == "__main__":
    main()
