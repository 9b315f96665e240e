"""The sea: the map, map objects, the other ships and their routes."""
from pack import Writer, png

IMAGE_SIZES = {}


def menu_assets():
    return [png(16, 16, (40, 90, 170, 255))]


def map_objects():
    return Writer().short(0).data


def crew():
    return b''


def routes():
    import scripts
    return scripts.path_finder()
