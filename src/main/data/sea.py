"""The sea: the map, map objects, the other ships and their routes.

The '1' bin (SeaMap): frame 0 the sea tile, frame 1 the land tile (16 x 16), frame 2 map 0: area
byte, width and height bytes in tiles, then one tile code a tile, row by row (0 sea, 1 land).
"""
from pack import Writer, png

WIDTH, HEIGHT = 64, 64
SEA, LAND = 0, 1

# Land, as inclusive tile rectangles (x0, y0, x1, y1): the western coast, the northern cape, the
# island of 泉州 and a small eastern island. The east and south edges are open sea.
LAND_AREAS = [(0, 0, 11, 63), (34, 0, 52, 7), (31, 27, 38, 34), (50, 45, 54, 50)]

# The ports' tiles, from the city records (port.CITIES): each is sea next to land.
PORTS = [(12, 10), (40, 8), (30, 30), (12, 44)]

# The discoverable items 0-7 lie at these sea tiles (TradePanel.loadMonsters: map 0, type 4).
ITEMS = [(20, 20), (48, 18), (22, 36), (44, 40), (58, 10), (26, 56), (50, 58), (60, 32)]

# Routes (Fleet.loadRoutes), lists of tile points; route 0 is ship 0's, the home port.
ROUTES = [
    [(12, 10)],
    [(16, 14), (28, 14), (28, 22), (16, 22)],
    [(42, 12), (58, 12), (58, 24), (42, 24)],
    [(16, 52), (42, 52), (42, 40), (16, 40)],
]

# The other ships (Fleet.loadCrew): type, area, route, crew, hull, firepower. Ship 0, the
# player's, is counted but has no record.
SHIPS = [
    (0, 0, 1, 20, 60, 10),
    (1, 0, 2, 40, 150, 20),
    (2, 0, 3, 70, 260, 35),
]

# Image sizes the sea adds (images.bins): 'u' ship sprites 3 + type * 5 + course, 'i' the map
# object mark, HUD gauge icons, weather drops and weather icons.
IMAGE_SIZES = {
    'u': {i: (24, 24) for i in range(3, 18)},
    'i': {166: (12, 12), 168: (20, 16), 169: (20, 16), 170: (20, 16),
          171: (3, 9), 172: (4, 12), 173: (3, 9), 174: (4, 12),
          177: (24, 16), 178: (24, 16), 179: (24, 16), 180: (24, 16)},
}


def tiles():
    grid = [[SEA] * WIDTH for _ in range(HEIGHT)]
    for x0, y0, x1, y1 in LAND_AREAS:
        for y in range(y0, y1 + 1):
            for x in range(x0, x1 + 1):
                grid[y][x] = LAND
    for x, y in PORTS:
        assert grid[y][x] == SEA and LAND in (grid[y][x - 1], grid[y][x + 1], grid[y - 1][x], grid[y + 1][x])
    for x, y in ITEMS:
        assert grid[y][x] == SEA
    # Ships sail straight between route points, and after a new game from the first point to
    # whichever one they were headed for: all of a route's box must be sea.
    for route in ROUTES:
        xs, ys = [p[0] for p in route], [p[1] for p in route]
        assert all(grid[y][x] == SEA for y in range(min(ys), max(ys) + 1) for x in range(min(xs), max(xs) + 1))
    return grid


def menu_assets():
    grid = tiles()
    w = Writer().byte(0).ubyte(WIDTH, HEIGHT)
    for row in grid:
        w.byte(*row)
    return [png(16, 16, (40, 90, 170, 255)), png(16, 16, (90, 140, 60, 255)), bytes(w.data)]


def map_objects():
    w = Writer().short(len(ITEMS))
    for item, (x, y) in enumerate(ITEMS):
        w.byte(0, 4).short(item).byte(x, y)
    return w.data


def crew():
    w = Writer().byte(1 + len(SHIPS))
    for kind, area, route, crew, hull, firepower in SHIPS:
        w.byte(kind, area, route).short(crew, hull, firepower)
    return w.data


def routes():
    import scripts
    w = Writer().byte(len(ROUTES))
    for route in ROUTES:
        w.byte(len(route))
        for x, y in route:
            w.byte(x, y)
    return bytes(w.data) + bytes(scripts.path_finder())
